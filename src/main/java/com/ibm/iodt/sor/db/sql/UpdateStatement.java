package com.ibm.iodt.sor.db.sql;

import com.ibm.iodt.sor.utils.SORRuntimeException;

import java.util.ArrayList;

/**
 * An UpdateStatement instance represents an UPDATE statement.
 */
public class UpdateStatement extends AbstractStatementUpdate {

	protected Table table;
	protected ArrayList<Column> columnList = new ArrayList<Column>();
	protected ArrayList<SQLExpression> valueList = new ArrayList<SQLExpression>();
	protected ArrayList<SQLExpression> whereList = new ArrayList<SQLExpression>();

	/**
	 * Create an UpdateStatement instance to update the specified table.
	 */
	public UpdateStatement(Table table) {
		this.table = table;
	}

	/**
	 * Add a set expression with the specified column name and new value
	 * expression.
	 */
	public UpdateStatement addSetValue(String columnName, SQLExpression value) {
		return addSetValue(table.getColumn(columnName), value);
	}

	/**
	 * Add a set expression with the specified Column instance and the new value
	 * expression.
	 */
	public UpdateStatement addSetValue(Column column, SQLExpression value) {
		// The check uses identity, not equals. A column from another Table instance is rejected
		// even if it has the same name.
		if (column.getTable() != table) {
			throw new SORRuntimeException(
					"Incorrect column's table reference.");
		}
		// Column and value types must be exactly equal; no conversion is attempted.
		if (column.getDatatype().getExpressionType() != value.getResultType()) {
			throw new SORRuntimeException("Incorrect expression value type.");
		}
		// columnList and valueList stay parallel, with entry i of each forming one SET pair.
		columnList.add(column);
		valueList.add(value);
		return this;
	}

	/**
	 * Add a where expression.
	 */
	public UpdateStatement addWhere(SQLExpression ex) {
		// The where expression's result type must have bit 4 set.
		if ((ex.getResultType() & 4) == 0) {
			throw new SORRuntimeException(
					"Invalid where clause expression type");
		}
		whereList.add(ex);
		return this;
	}

	/**
	 * Returns the SQL string representing the UPDATE statement.
	 */
	@Override
	public String getSQL() {
		if (columnList.size() == 0) {
			throw new SORRuntimeException("No set columns specified.");
		}
		StringBuffer sb = new StringBuffer();

		sb.append("UPDATE ");
		sb.append(table.getName());

		sb.append(" SET ");
		for (int i = 0; i < columnList.size(); i++) {
			if (i > 0) {
				sb.append(", ");
			}
			sb.append(columnList.get(i).getName());
			sb.append("=");
			sb.append(valueList.get(i).getSQL());
		}
		// With no where expressions, no WHERE clause is emitted. Several expressions are joined
		// with AND.
		if (whereList.size() > 0) {
			sb.append(" WHERE ");
			for (int i = 0; i < whereList.size(); i++) {
				if (i > 0) {
					sb.append(" AND ");
				}
				sb.append(whereList.get(i).getSQL());
			}
		}

		return sb.toString();
	}
}
