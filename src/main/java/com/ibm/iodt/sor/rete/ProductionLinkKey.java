/*
 * Links an optional beta node and a production node under a binding array, identified by a long
 * id. addMetaInfo writes one row per binding element into the graph's meta production-link table,
 * and removeMetaInfo deletes every row with this id. Equality and hashing ignore the id.
 */
package com.ibm.iodt.sor.rete;

import com.ibm.iodt.sor.db.sql.DeleteStatement;
import com.ibm.iodt.sor.db.sql.InsertStatementBasic;
import com.ibm.iodt.sor.db.sql.SQLExpressionBinary;
import com.ibm.iodt.sor.db.sql.SQLExpressionConstant;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;

/** Link between BetaNodes and ProductionNodes.
 * The key is identified by a single {@code long} ID.
 * Its meta information is stored in a dedicated table, one row for each binding element.
 */
public class ProductionLinkKey
{
    long id;
    BetaNode bNode;
    ProductionNode pNode;
    Object[] bindings;
    
    private static int count=0;
    
    /**
     * The id is the current time in milliseconds plus a running counter, and the method is
     * synchronized so each call increments count once. Two calls in the same millisecond T yield T
     * and T+1.
     */
    private synchronized static long generateID()
    {
        long rst=System.currentTimeMillis()+count;
        count++;
        return rst;
    }
    
    ProductionLinkKey(BetaNode bNode, Object[] bindings, ProductionNode pNode)
    {
        this(generateID(), bNode, bindings, pNode);
    }
    
    ProductionLinkKey(long id, BetaNode bNode, Object[] bindings, ProductionNode pNode)
    {
        this.id=id;
        this.bNode=bNode;
        this.bindings=bindings;
        this.pNode=pNode;
    }
    
    public boolean equals(Object o)
    {
        if(o==null || !(o instanceof ProductionLinkKey))
            return false;
        ProductionLinkKey p=(ProductionLinkKey)o;
        // A null bNode matches only another null bNode, and bindings are compared element by
        // element. Two keys with different ids are therefore equal if their nodes and bindings
        // match.
        if((this.bNode==null?p.bNode==null:this.bNode.equals(p.bNode)) &&
           this.pNode.equals(p.pNode) &&
           Arrays.equals(bindings, p.bindings))
            return true;
        else
            return false;
    }
    
    public int hashCode()
    {
        return (bNode==null?0:bNode.hashCode()<<8)^(pNode.hashCode()<<4)^Arrays.hashCode(bindings);
    }
    
    void addMetaInfo(Statement stmt) throws SQLException
    {
        InsertStatementBasic is=new InsertStatementBasic(pNode.getGraph().tableMetaProductionLink);
        is.setValue(0, id);
        if(bNode==null)
            is.setNull(1);
        else
            is.setValue(1, bNode.getID());
        is.setValue(2, pNode.getID());
        // Each element produces its own row, reusing one statement: column 3 holds the position,
        // column 4 a type tag, and column 5 the value. The tag is 2 for a Long; any other element
        // is cast to Integer and tagged 1.
        for(int i=0;i<bindings.length;i++)
        {
            is.setValue(3, i);
            if(bindings[i] instanceof Long)
            {
                is.setValue(4, 2);
                is.setValue(5, ((Long)bindings[i]).longValue());
            }
            else
            {
                is.setValue(4, 1);
                is.setValue(5, ((Integer)bindings[i]).intValue());
            }
            stmt.executeUpdate(is.getSQL());
        }
    }
    
    void removeMetaInfo(Statement stmt) throws SQLException
    {
        DeleteStatement ds=new DeleteStatement(pNode.getGraph().tableMetaProductionLink);
        ds.addWhere(new SQLExpressionBinary(SQLExpressionBinary.EQUAL, pNode.getGraph().tableMetaProductionLink.getColumn("ID"), new SQLExpressionConstant(id)));
        stmt.executeUpdate(ds.getSQL());
    }
}
