package com.ibm.iodt.sor.db.sql;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * A TableRenamed describes a table view with a different name.
 */
public class TableRenamed extends AbstractTableSingle {

	protected CreatableTable table;
	protected String name;

	/**
	 * Create a TableRenamed instance with specified underlying CreatableTable
	 * instance and the new name.
	 * 
	 * @param name
	 *            the new name of the view.
	 * @param table
	 *            a CreatableTable instance to be renamed.
	 */
	public TableRenamed(String name, CreatableTable table) {
		// The name is stored lowercased, so it is also compared lowercased in TableCollection's
		// name checks.
		this.name = name.toLowerCase();
		this.table = table;
	}

	/**
	 * @return the new name of the view.
	 */
	@Override
	public String getName() {
		return name;
	}

	/**
	 * Returns the SQL string representing the table view. This is the original
	 * table's name followed by a space and the new name.
	 */
	@Override
	public String getSQL() {
		return table.getName() + " " + name;
	}

	/**
	 * @return a list where the only element is the underlying table instance.
	 */
	@Override
	public Collection<CreatableTable> getDependentTables() {
		// Making the underlying table a dependency sorts it before this rename.
		return Arrays.asList(table);
	}

	/**
	 * Return a list of renamed columns as Column instances.
	 */
	@Override
	public List<Column> getColumns() {
		List<Column> columns = table.getColumns();
		ArrayList<Column> result = new ArrayList<Column>(columns.size());
		for (Column c : columns) {
			// Each column is rebuilt with this rename as its owning table. Every call creates new
			// Column instances.
			result.add(new Column(this, c.getName(), c.getDatatype(),
					c.isNullable()));
		}
		return result;
	}

	/**
	 * Return the renamed Column with specified name.
	 */
	@Override
	public Column getColumn(String name) {
		Column c = table.getColumn(name);
		return new Column(this, c.getName(), c.getDatatype(), c.isNullable());
	}

	@Override
	public AbstractTable optimize() {
		// The cast requires optimize to return a CreatableTable; anything else throws
		// ClassCastException.
		table = (CreatableTable)table.optimize();
		return this;
	}
}
