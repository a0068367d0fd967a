package com.ibm.iodt.sor.db.sql;

import java.util.Collection;
import java.util.List;

/**
 * This class is a parent class of representing SELECT query statements, corresponding to the normal
 * SELECT statements or corresponding combinations strings with UNION, INTERSECT or EXCEPT commands in SQL.
 *
 */
public abstract class SelectStatement extends AbstractStatementQuery {
	
	/**
	 * Gets a list of the name of the result expressions.
	 * @return the list of names
	 */
	public abstract List<String> getResultNameList();
	
	/**
	 * Gets a list of the result type codes of the result expressions
	 * @return the list of result types
	 */
	public abstract List<Integer> getResultTypeList();
	
	/**
	 * Gets a collection of tables that reference by this expression
	 */
	public abstract Collection<CreatableTable> getDependentTables();
	
	/**
	 * Gets an optimized version of this expression semantically equivalent to this expression
	 * @return the optimized expression 
	 */
	public abstract SelectStatement optimize();

}
