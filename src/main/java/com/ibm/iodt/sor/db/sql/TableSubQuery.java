package com.ibm.iodt.sor.db.sql;

import com.ibm.iodt.sor.utils.SORRuntimeException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * A TableSubQuery instance represents a renamed subquery that could be selected
 * similar to a normal table.
 * 
 * The columns and their data types are taken from the result name and type
 * lists of the subquery statement.
 */
public class TableSubQuery extends AbstractTableSingle {

	protected String name;
	protected String[] columnNames;
	protected SelectStatement query;

	protected ArrayList<Column> columnList = new ArrayList<Column>();

	/**
	 * Create a TableSubQuery instance with specified subquery statement and the
	 * subquery's name.
	 * 
	 * The constructor builds the column list from the subquery's result column
	 * names and types.
	 * 
	 * @param name
	 *            the name of the subquery.
	 * @param query
	 *            the SelectStatement instance to be renamed.
	 */
	public TableSubQuery(String name, SelectStatement query) {
		// Unlike View and TableRenamed, the name is kept in the case given.
		this.name = name;
		this.query = query;

		Iterator<String> nameIter = query.getResultNameList().iterator();
		Iterator<Integer> typeIter = query.getResultTypeList().iterator();

		// Pairing stops at the shorter of the two lists, and extra names or types are dropped.
		while (nameIter.hasNext() && typeIter.hasNext()) {
			String columnName = nameIter.next();
			int type = typeIter.next();
			switch (type) {
			// Result type 1 becomes an INT column and 2 a VARCHAR(1) column. Any other code
			// throws, so construction fails on an unknown type.
			case 1:
				columnList.add(new Column(this, columnName, DatatypeFactory
						.createInt()));
				break;
			case 2:
				columnList.add(new Column(this, columnName, DatatypeFactory
						.createVarChar(1)));
				break;
			default:
				throw new SORRuntimeException(
						"Unexcepted result column type: " + type);
			}
		}
	}

	/**
	 * @return the name of the subquery.
	 */
	@Override
	public String getName() {
		return name;
	}

	/**
	 * Returns the SQL string representing the subquery. This is the subquery
	 * instance's SQL string enclosed in "(" and ")", followed by a space and
	 * the subquery's name.
	 */
	@Override
	public String getSQL() {
		return "(" + query.getSQL() + ") " + name;
	}

	/**
	 * @return a list of dependent tables as returned by the subquery's
	 *         getDependentTables method.
	 */
	@Override
	public Collection<CreatableTable> getDependentTables() {
		return query.getDependentTables();
	}

	/**
	 * Return the list of columns of the subquery as Column instances.
	 */
	@Override
	public List<Column> getColumns() {
		// The internal list is returned itself, so changes by the caller alter this subquery's
		// columns.
		return columnList;
	}

	/**
	 * Return the Column instance with specified name.
	 */
	@Override
	public Column getColumn(String name) {
		// Only the argument is lowercased, so a stored column name matches only if it equals that
		// lowercase form.
		name = name.toLowerCase();
		for (Column c : columnList) {
			if (c.getName().equals(name)) {
				return c;
			}
		}
		throw new SORRuntimeException("Column name " + name
				+ " not found in table " + this.name);
	}

	/**
	 * @return the SelectStatement instance representing the subquery.
	 */
	public SelectStatement getSubQuery() {
		return query;
	}

	@Override
	public AbstractTable optimize() {
		query = query.optimize();
		return this;
	}
}
