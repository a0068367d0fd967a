package com.ibm.iodt.sor.db.sql;

import java.util.Collection;

/**
 * Exist expression that represents a SQL Exist predicate.
 */
public class SQLExpressionExists extends SQLExpression {
	
	protected SelectStatement query;

/**
 * Constructor of query
 * @param query The query that should have some dependency to the main query so that it is a correlated sub-query.
 */
public SQLExpressionExists(SelectStatement query) {
	// The query should refer to the outer query; getDependentTables reports only the query's own
	// tables.
	this.query = query;
}

/**
 * @see com.ibm.iodt.sor.db.sql.SQLExpression#getSQL()
 */
public String getSQL() {
	return "(EXISTS ("+query.getSQL()+"))";
}

/**
 * @see com.ibm.iodt.sor.db.sql.SQLExpression#getResultType()
 */
public int getResultType() {
	// EXISTS is always a predicate.
	return 4;
}

/**
 * @see com.ibm.iodt.sor.db.sql.SQLExpression#getDependentTables()
 */
public Collection<CreatableTable> getDependentTables() {
	return query.getDependentTables();
}

/* (non-Javadoc)
 * @see com.ibm.iodt.sor.db.sql.SQLExpression#optimize()
 */
public SQLExpression optimize() {
	query = query.optimize();
	return this;
}	
	
}
