package com.ibm.iodt.sor.db.sql;

import com.ibm.iodt.sor.utils.SORRuntimeException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * A View instance represents a database view created by a SELECT statement.
 * 
 * The columns and their data types are taken from the result name and type
 * lists of the SELECT statement.
 */
public class View extends CreatableTable {

	protected String name;
	protected SelectStatement query;

	protected ArrayList<Column> columnList = new ArrayList<Column>();

	/**
	 * Create a View instance with specified name and SELECT statement.
	 */
	public View(String name, SelectStatement query) {
		// Lowercasing makes name checks in TableCollection and WithStatement effectively
		// case-insensitive.
		this.name = name.toLowerCase();
		this.query = query;

		Iterator<String> nameIter = query.getResultNameList().iterator();
		Iterator<Integer> typeIter = query.getResultTypeList().iterator();

		while (nameIter.hasNext() && typeIter.hasNext()) {
			String columnName = nameIter.next();
			int type = typeIter.next();
			switch (type) {
			// Result type 1 becomes an INT column and 2 a VARCHAR(1) column. Any other code
			// throws, and iteration stops at the shorter of the name and type lists.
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
	 * @return the name of the view.
	 */
	@Override
	public String getName() {
		return name;
	}

	public SelectStatement getSubQuery() {
		return query;
	}

	/**
	 * Return an SQL string to create the view.
	 */
	@Override
	public String getCreateSQL() {
		return "CREATE VIEW " + name + " AS " + query.getSQL();
	}

	/**
	 * Return an SQL string to drop the view.
	 */
	@Override
	public String getDropSQL() {
		return "DROP VIEW " + name;
	}

	/**
	 * Return the name of the view.
	 */
	@Override
	public String getSQL() {
		// When the view is referenced in another statement, only its name appears.
		return name;
	}

	/**
	 * Return the list of dependent tables, as returned by the underlying
	 * SELECT's getDependentTables method.
	 */
	@Override
	public Collection<CreatableTable> getDependentTables() {
		// Returning the query's tables makes TableCollection create the view after them and drop
		// it before them.
		return query.getDependentTables();
	}

	/**
	 * Return the columns of the view. The data types of the columns are
	 * determined by the result types of the SELECT statement that creates the
	 * view.
	 */
	@Override
	public List<Column> getColumns() {
		return columnList;
	}

	/**
	 * Return the specified Column instance.
	 * 
	 * @throws SORRuntimeException
	 *             if no such Column found.
	 */
	@Override
	public Column getColumn(String name) {
		// Only the argument is lowercased before an exact comparison with stored names.
		name = name.toLowerCase();
		for (Column c : columnList) {
			if (c.getName().equals(name)) {
				return c;
			}
		}
		throw new SORRuntimeException("Column name " + name
				+ " is not found in view " + this.name);
	}

	@Override
	public AbstractTable optimize() {
		query = query.optimize();
		return this;
	}
}
