package com.ibm.iodt.sor.db.sql;

import com.ibm.iodt.sor.utils.SORRuntimeException;

import java.util.Collection;
import java.util.List;

/**
 * Sub-query expression that represents a SQL sub-query.
 */
public class SQLExpressionSubQuery extends SQLExpression {
	
	protected SelectStatement query;
	protected int type;

/**
 * Constructor of query.
 * @param query The query that returns only one column.
 */
public SQLExpressionSubQuery(SelectStatement query) {
	// A scalar sub-query must return exactly one column, and that column's type becomes this
	// expression's result type.
	List<Integer> types = query.getResultTypeList();
	if (types.size()!=1) {
			throw new SORRuntimeException("The query in a SQLExpressionSubQuery must return exactly one column.");
	}
	this.type = types.get(0).intValue();
	this.query = query;
}

/**
 * @see com.ibm.iodt.sor.db.sql.SQLExpression#getSQL()
 */
public String getSQL() {
	return "("+query.getSQL()+")";
}

/**
 * @see com.ibm.iodt.sor.db.sql.SQLExpression#getResultType()
 */
public int getResultType() {
	return type;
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
