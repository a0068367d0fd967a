package com.ibm.iodt.sor.db.sql;

import java.util.Collection;

public abstract class SQLExpression {
	/** Types for expressions */
	public static final int TYPE_NUMERIC = 1;
	public static final int TYPE_STRING = 2;
	public static final int TYPE_BOOLEAN = 4;
	/**
	 * Equals 7, with all three bits set. In SQLExpressionBinary, any "& TYPE_x" check on an
	 * unknown-typed operand passes.
	 */
	public static final int TYPE_UNKNOWN = TYPE_NUMERIC + TYPE_BOOLEAN + TYPE_STRING;
	
	/** 
	 * Defines the method to get SQL code string for this expression
	 * @return SQL code for this expression
	 */
	public abstract String getSQL(); 
	
	/**
	 * Return SQL expression result type: TYPE_NUMERIC, TYPE_STRING or TYPE_BOOLEAN
	 * @return SQL expression result type.
	 */
	public abstract int getResultType(); 
	
	/**
	 * Get the collection of all the dependent tables.
	 * @return a collection of tables. 
	 */
	public abstract Collection<CreatableTable> getDependentTables();
	
    /**
     * This method returns an optimized version of this expression tree under the same root.
     * It can also return a different expression object (tree branch).
     * This method actually performs some common optimizations. 
     * It should be called same times to be sure that every optimization steps were taken.
     * 
     * @return SQLExpression object: optimized expression.
     */
	public abstract SQLExpression optimize();
}
