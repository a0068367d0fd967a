package com.ibm.iodt.sor.db.sql;

import com.ibm.iodt.sor.utils.SORRuntimeException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/*
 * INSERT statement with subquery.  We should be
 * able to insert into a table some rows which are the result of 
 * a SELECT query result.
 * It is possible to limit the number of columns inserted with the 
 * same (!) column type.
 * The remainding columns are set by default.
 */
public class InsertStatementWithColumns extends InsertStatementSubQuery {
	protected ArrayList<Column> columnList = new ArrayList<Column>();

	/**
	 * The query is not checked against the table's columns, as it may fill only the columns added
	 * later.
	 */
	public InsertStatementWithColumns(Table table, SelectStatement query) { 
		this.table = table;
		this.query = query;
	}
	
	/*
	 * Adds a column to the inserted column list
	 * @param column
	 */
	public void addColumn(Column column) {
		// Names are compared case-sensitively with equals. The duplicate check runs before the
		// add, so a rejected column leaves the list unchanged.
		for (int i = 0; i < columnList.size(); i++) 
			if (columnList.get(i).getName().equals(column.getName()))
				throw new SORRuntimeException("Cannot add a column with a duplicated name: " + column.getName());
		columnList.add(column);
	}
	
	/**
	 * This is the live list. Columns added through it skip the duplicate-name check.
	 */
	public List<Column> getColumns() { 
		return columnList;
	}

	/**
	 * @param name
	 * @return Column with the given name.
	 */
	public Column getColumn(String name) {
		// Only the argument is lower-cased, so only columns stored with lower-case names can be
		// found.
		name = name.toLowerCase();
		Iterator i = columnList.iterator();
		Column c;
		while (i.hasNext()) {
			c = (Column) i.next();
			if (c.getName().equals(name))
				return c;
		}
		throw new SORRuntimeException("Column name " + name + " is not found");
	}
	
	@Override
	public String getSQL() {
		StringBuffer sb = new StringBuffer();
		sb.append("INSERT INTO ");
		sb.append(table.getName());
		int size = columnList.size();
		// With no columns added, no column list is written and the query fills the table's columns
		// in order. With a and b added, the output is "INSERT INTO t ( a, b ) SELECT ...".
		if (size > 0) {
			sb.append(" ( ");
			for (int i = 0; i < size; i++) {
				if (i==size-1)
					sb.append(columnList.get(i).getName());
				else
					sb.append(columnList.get(i).getName() + ", ");
			}
			sb.append(" ) ");
		}
		sb.append(query.getSQL());
		return sb.toString();
	}
	
}
