package com.ibm.iodt.sor.db.sql;

import com.ibm.iodt.sor.utils.SORRuntimeException;

import java.util.Iterator;
import java.util.List;

/*
 * INSERT statement for the basic insert case. 
 * This is a simple insertion of some values into a table, all columns.
 */
public class InsertStatementBasic extends AbstractStatementUpdate {
	protected Table table;
	protected SQLExpression[] values;
	
	/**
	 * Default an empty row to add (setting default values)
	 * @param table
	 */
	public InsertStatementBasic(Table table) { 
		// Each column gets a default constant by its type, in table column order: 0 for numeric,
		// "" for string. Any other column type, such as boolean, makes the constructor throw.
		this.table = table;
		List<Column> columnList = table.getColumns();
		values = new SQLExpression[columnList.size()];
		Iterator<Column> iter = columnList.iterator(); 
		for (int i = 0; i < values.length; i++) {
			Column c = iter.next();
			switch (c.getDatatype().getExpressionType()) {
			case SQLExpression.TYPE_NUMERIC: values[i] = new SQLExpressionConstant(0); break;
			case SQLExpression.TYPE_STRING: values[i] = new SQLExpressionConstant(""); break;
			default: throw new SORRuntimeException("Unexpected column type encounted.");
			}
			// TODO: why do we need to register constants ?
			registerParameter(((SQLExpressionConstant) values[i]));
		}
	}

	/**
	 * Full constructor. Provide the values expression.
	 * @param table
	 * @param values
	 */
	public InsertStatementBasic(Table table, SQLExpression... values) { 
		// The count is checked first so that iter.next() below never runs past the column list.
		if (table.getColumns().size() != values.length) 
			throw new SORRuntimeException("The number of columns doesn't match.");
		this.table = table;
		List<Column> columnList = table.getColumns();
		this.values = new SQLExpression[values.length];
		// The array is copied, so later changes to the caller's array do not reach this statement.
		System.arraycopy(values, 0, this.values, 0, values.length);
		Iterator<Column> iter = columnList.iterator(); 
		for (int i = 0; i < values.length; i++) {
			Column c = iter.next();
			// Types are compared as exact IDs. An expression of TYPE_UNKNOWN (7) does not match a
			// numeric (1) column.
			if (c.getDatatype().getExpressionType() != values[i].getResultType()) 
				throw new SORRuntimeException("Column type doesn't match for column " + c.getName());
		}
	}

	@Override
	public String getSQL() {
		StringBuffer sb = new StringBuffer();
		sb.append("INSERT INTO ");
		sb.append(table.getName());
		// No column list is written, so the values bind by position to the table's column order.
		sb.append(" VALUES (");
		for (int i = 0; i < values.length; i++) {
			if (i>0) sb.append(", ");
			sb.append(values[i].getSQL());
		}
		sb.append(")");
		return sb.toString();
	}

}
