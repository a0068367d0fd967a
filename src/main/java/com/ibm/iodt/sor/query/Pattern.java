package com.ibm.iodt.sor.query;

import com.ibm.iodt.sor.db.QueryDAO;
import com.ibm.iodt.sor.db.sql.SelectStatement;
import com.ibm.iodt.sor.element.Graph;
import com.ibm.iodt.sor.element.Version;
import com.ibm.iodt.sor.utils.SORException;

import java.sql.SQLException;
import java.util.HashMap;

/**
 * Abstract class from which concrete implementations get their common methods from Implementing classes must also
 * implement the command toSQL(Graph[], Graph[], Version) which transforms the Pattern into an SQL query according to
 * the provided graph and version information.
 */
public abstract class Pattern
{
	/** A map from Variable objects to Integer types of NodeId, which is set when creating an SQL query */
	protected HashMap<Variable,Integer> varTypeMap = new HashMap<Variable,Integer>();	
	
	/** A map from Variable objects to Boolean values indicating nullability, which is set when creating an SQL query */
	protected HashMap<Variable,Boolean> varNullableMap = new HashMap<Variable,Boolean>();	
	
	/** The database access object used for the generation of SQL queries */
	protected QueryDAO dao = null;
	
	/** Flag indicating whether this Pattern is essentially an "optional" pattern or not. That is, whether the 
	 *  Pattern itself would have a collection of triples declared in an SPARQL SELECT query directly preceded by
	 *  the keyword "OPTIONAL".*/
	protected boolean isOptional = false;
	
	/** Flag indicating whether inferencing is turned on or not */
	protected boolean isInference = true;
	
	/** Inverse map between the element pattern variables and the sql pattern variables. */
	protected HashMap<String, String> patternVarMap = new HashMap<String, String>();
	
	/** Map between optional pattern id's and their corresponding join column. */
	protected HashMap<String, String> optPatternVarMap = new HashMap<String, String>();
	
	/**
	 * Getter method for the varTypeMap object, which is a HashMap from Variable objects to their encoding types
	 * in SQL (i.e. NodeID)
	 * 
	 * @return  a HashMap from Variable objects to their encoding types in SQL
	 */
	public HashMap<Variable,Integer> getVariableTypeMap()
	{
		return varTypeMap;
	}
	
	/**
	 * Getter method for the type of a given variable as it appears in a Pattern
	 * 
	 * @param var  the Variable for which we want the type
	 * @return  an int representing the type of variable, or -1 if the variable is unknown
	 */
	public synchronized int getVariableType(Variable var)
	{
		Integer i = (Integer)varTypeMap.get(var);
		if(i!=null) return i.intValue();
		else return -1;
	}
	
	/**
	 * Getter method for the nullability of a given Variable as it appears in a Pattern
	 * 
	 * @param var  the Variable for which we want to check the nullability value
	 * @return  a boolean saying whether this Variable can be null
	 */
	public synchronized boolean getVariableNullable(Variable var)
	{
		Boolean b = (Boolean)varNullableMap.get(var);
		if(b==null) return true;
		else return b.booleanValue();
	}
	
	/**
	 * Mutator method for setting the nullability of a given Variable
	 * 
	 * @param var  the Variable whose nullability we want to set
	 * @param isNullable the boolean to set whether this Variable can be null
	 */
	public synchronized void setVariableNullable(Variable var, boolean isNullable)
	{
		varNullableMap.put(var, new Boolean(isNullable));
	}
	
	/**
	 * To be implemented by concrete instances of Pattern to generate SQL queries according to the given graph and
	 * version
	 * 
	 * @param graph             an array of graph elements to query on
	 * @param namedGraph        an array of named graph elements to query on
	 * @param version           the version element to query on
	 * @return  a SelectStatement, representing the Pattern transformed into SQL
	 * @throws SORException
	 * @throws SQLException
	 */
	abstract public SelectStatement toSQL(Graph[] graph, Graph[] namedGraph, Version version) 
			throws SORException, SQLException;
	
	/**
	 * Setter method for the flag indicating whether this object is to be considered an optional pattern or not
	 * 
	 * @param b  a boolean which indicates whether this object is to be considered an optional pattern or not
	 */
	public void setOptional(boolean b)
	{
		this.isOptional = b;
	}
	
	/**
	 * Getter method for the flag indicating whether this object is to be considered an optional pattern or not
	 * 
	 * @return  a boolean which indicates whether this object is to be considered an optional pattern or not
	 */
	public boolean isOptional()
	{
		return this.isOptional;
	}
	
	/**
	 * Mutator method for the QueryDAO to be used in the generation of SQL queries
	 * 
	 * @param dao  the QueryDAO to be used in the generation of SQL queries
	 */
	abstract public void setDAO(QueryDAO dao);
	
	/**
	 * Mutator method to set the boolean flag indicating whether inferencing is turned on or not
	 * 
	 * @param b  a boolean indicating whether inferencing is turned on or not
	 */
	abstract public void setInference(boolean b);
	
	/**
	 * Method to convert a SPO query in String format into a SQL query
	 * 
	 * @param s             a String representation in SPO (subject predicate object) form of this Pattern object
	 * @param graphTerm     the VarOrTerm representation of the graph
	 * @param namedGraphTerm   the VarOrTerm representation of the named graph
	 * @return  a String representation in SQL form
	 */
	abstract public String toSQLQuery(String s, VarOrTerm graphTerm, String namedGraphTerm);
	
	/**
	 * Method to set the amount of SQL query patterns to be kept when creating the SQL query string.
	 * 
	 * @param graphTerm  the VarOrTerm representation of the graph
	 * @param number    the amount of SQL query patterns to be kept
	 */
	abstract public void setPatternVariables(VarOrTerm graphTerm, int number);
	
	/**
	 * Get method for the pattern variables.
	 * 
	 * @return  HashMap<String,String>  the pattern variables
	 */
	public HashMap<String, String> getPatternVariables()
	{
		return this.patternVarMap;
	}
	
	/**
	 * Get method for the optional pattern variables.
	 * 
	 * @return  HashMap<String,String>  the optional pattern variables
	 */
	public HashMap<String, String> getOptPatternVariables()
	{
		return this.optPatternVarMap;
	}
}
