package com.ibm.iodt.sor.db.sql;

import com.ibm.iodt.sor.utils.SORRuntimeException;

import java.util.Iterator;

/*
 * INSERT into table statement based on a SELECT query.
 * All columns should be present in the proper order in the SELECT statement.
 */
public class InsertStatementSubQuery extends AbstractStatementUpdate {
	protected Table table;
	protected SelectStatement query;
	
	/**
	 * The query must give exactly one result per table column, with the same type IDs in the same
	 * order.
	 */
	public InsertStatementSubQuery(Table table, SelectStatement query) {
		this.table = table;
		this.query = query;
		if (table.getColumns().size() != query.getResultTypeList().size()) 
			throw new SORRuntimeException("The number of columns doesn't match.");
		Iterator<Column> iter = table.getColumns().iterator();
		Iterator<Integer> iter2 = query.getResultTypeList().iterator();
		// Both lists have the same size by the check above, so every pair is compared.
		while (iter.hasNext() && iter2.hasNext()) {
			Column c  = iter.next();
			Integer t = iter2.next();
			if (c.getDatatype().getExpressionType() != t.intValue()) 
				throw new SORRuntimeException("Column type doesn't match for column " + c.getName());
		}	
	}
	
	/**
	 * For a subclass whose query fills fewer columns than the table has, so the check above does not
	 * apply.
	 */
	protected InsertStatementSubQuery() {
	}
	
	@Override
	public String getSQL() {
		StringBuffer sb = new StringBuffer();
		sb.append("INSERT INTO ");
		sb.append(table.getName());
		// The column list binds the query's results to the columns by name, in the order of this
		// table's description, which can differ from the order of the table in the database.
		sb.append(" (");
		for (int i = 0; i < table.getColumns().size(); i++)
			sb.append((i > 0 ? ", " : "") + table.getColumns().get(i).getName());
		sb.append(") ");
		sb.append(query.getSQL());
		return sb.toString();
	}

}
