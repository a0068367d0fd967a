/*
 * Abstract base for rete graph nodes: each holds an integer id and its owning ReteGraph, and
 * subclasses supply database setup and cleanup through a JDBC Statement plus a removability check.
 */
package com.ibm.iodt.sor.rete;

import java.sql.SQLException;
import java.sql.Statement;

/** Basic node in rete graph
 * 
 */
public abstract class Node
{
    protected int id;
    protected ReteGraph graph;
    
    Node(int id, ReteGraph graph)
    {
        this.id=id;
        this.graph=graph;
    }
    
    ReteGraph getGraph()
    {
        return graph;
    }
    
    int getID()
    {
        return id;
    }
    
    abstract void initDB(Statement stmt) throws SQLException;
    abstract void cleanUp(Statement stmt) throws SQLException;
    abstract boolean isRemovable();
    
    
    /**
     * Only id is compared, matching hashCode, so nodes of different subclasses or graphs that
     * share an id are equal.
     */
    public boolean equals(Object o)
    {
        if(o==null || !(o instanceof Node))
            return false;
        Node n=(Node)o;
        if(n.id==id)
            return true;
        else
            return false;
    }
    
    public int hashCode()
    {
        return id;
    }
}
