package com.ibm.iodt.sor.db.sql;

import com.ibm.iodt.sor.utils.Config;
import com.ibm.iodt.sor.utils.SORRuntimeException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

/**
 * This class represents a physical table in database.
 *
 */
public class Table extends CreatableTable {
	
	/* Table name */
	protected String name;
	
	/* A list of columns with data types */
	protected ArrayList<Column> columnList = new ArrayList<Column>();
	
	/* Column referenced by a column (a reference link between two columns) */
	protected ArrayList<Column> referenceList = new ArrayList<Column>();
	
	/* Columns defining the primary key of the table */
	protected Column[] primaryKey = null;
	
	/* Each element is a column group contained by a dimension */
	protected ArrayList<Column[]> dimensionList = new ArrayList<Column[]>();
	
	/**
	 * Creates a table with a specified table name.
	 * @param name the name of the table to be named
	 */
	public Table(String name) {
		// The name is lower-cased, so "Orders" and "orders" give the same name in generated SQL.
		this.name = name.toLowerCase();
	}
	
	/**
	 * Gets the name of the table
	 * @return the name of the table
	 */
	@Override
	public String getName() { return name; }
	
	/**
	 * Adds a column to the table with specified column name, data type, and nullability.
	 * @param name the name of the column
	 * @param datatype the data type of the column
	 * @param nullable if the column nullable or not
	 * @return the table with this newly added column
	 */
	public Table addColumn(String name, Datatype datatype, boolean nullable) {
		return addColumn(new Column(this, name, datatype, nullable), null);
	}
	
	/**
	 * Adds a column to the table with specified column name, data type, nullability and referenced column.
	 * @param name the name of the column
	 * @param datatype the data type of the column
	 * @param nullable if the column nullable or not
	 * @param reference the referenced column
	 * @return the table with this newly added column
	 */
	public Table addColumn(String name, Datatype datatype, boolean nullable, Column reference) {
		return addColumn(new Column(this, name, datatype, nullable), reference);
	}
	
	/**
	 * Adds a column object to the table.
	 * @param c the column associated with the table
	 * @return the table with this newly added column
	 */
	public Table addColumn(Column c) {
		return addColumn(c, null);
	}

	/**
	 * Adds a column object to the table with a specified referenced column.
	 * @param c the column associated with the table
	 * @param reference the referenced column
	 * @return the table with this newly added column
	 */
	public Table addColumn(Column c, Column reference) {
		// A column must be created with this table as its owner before it can be added.
		if (c.getTable() != this)
			throw new SORRuntimeException("The table of the column shoule be set to the owner table.");
		
		for (int i = 0; i < columnList.size(); i++) {
			// Column names are compared exactly, without case folding.
			if (columnList.get(i).getName().equals(c.getName()))
				throw new SORRuntimeException("Cannot add a column with a duplicated name: " + c.getName());
		}
				
		// A referenced column must have an equal datatype. A null reference adds a column with no
		// link.
		if (reference != null && !c.getDatatype().equals(reference.getDatatype()))
			throw new SORRuntimeException("The datatype of the column and the referenced column doesn't match.");
		
		columnList.add(c);
		// referenceList stays parallel to columnList and holds null where a column has no
		// reference.
		referenceList.add(reference);
		
		return this;
	}
	
	/**
	 * Sets the primary key of the table with columns name by a list of strings.
	 * @param columnNames a set of column names
	 * @return the table with primary key being set
	 */
	public Table setPrimaryKey(String... columnNames) {
		Column[] columns = new Column[columnNames.length];
		for (int i = 0; i < columnNames.length; i++)
			columns[i] = getColumn(columnNames[i]);
		
		setPrimaryKey(columns);
		return this;
	}
	
	/**
	 * Sets the primary key of the table with a set of selected columns.
	 * @param columns a set of column associated with this table
	 * @return the table with primary key being set
	 */
	public Table setPrimaryKey(Column... columns) {
		// The key must be non-empty and made of non-nullable columns of this table. A new call
		// replaces any earlier key.
		if (columns.length == 0)
			throw new SORRuntimeException("The primary key should contain at least one column.");
		for (int i = 0; i < columns.length; i++) {
			if (columns[i].isNullable())
				throw new SORRuntimeException("The columns used for primary key should be not null.");
			if (!columnList.contains(columns[i]))
				throw new SORRuntimeException("Only columns contained in this table could be used as the primary key.");
		}
		
		// The array is copied so later changes to the caller's array do not alter the key.
		primaryKey = new Column[columns.length];
		System.arraycopy(columns, 0, primaryKey, 0, columns.length);
		
		return this;
	}
	
	/**
	 * Creates a new dimension and add it to the end of a list of dimensions and build the new dimension
	 * with a list of columns corresponding to a set of specified column names.
	 * @param columnNames a set of column names of the table used for the new dimension
	 * @return the table with selected columns is added to a new dimension
	 */
	public Table addDimension(String... columnNames) {
		Column[] columns = new Column[columnNames.length];
		for (int i = 0; i < columnNames.length; i++)
			columns[i] = getColumn(columnNames[i]);
		return addDimension(columns);
	}
	
	/**
	 * Creates a new dimension and add it to the end of a list of dimensions. And the new dimension
	 * will be comprised of a set of selected columns.
	 * @param columns a set of columns associated with this table
	 * @return the table with selected columns is added to a new dimension
	 */
	public Table addDimension(Column... columns) {
		// Each call appends one dimension. The same column is not prevented from appearing in
		// several dimensions.
		if (columns.length == 0)
			throw new SORRuntimeException("Dimension should contain at least one column.");
		for (int i = 0; i < columns.length; i++) {
			if (!columnList.contains(columns[i]))
				throw new SORRuntimeException("Only columns contained in this table could be used as dimension.");
		}
		
		// The array is copied so the caller's array cannot change the stored dimension.
		Column[] newDimension = new Column[columns.length];
		System.arraycopy(columns, 0, newDimension, 0, columns.length);
		dimensionList.add(newDimension);
		
		return this;
	}

	/**
	 * Gets a SQL-like string for creating this table.
	 */
	@Override
	public String getCreateSQL() {
		if (columnList.size() == 0) throw new SORRuntimeException("The table has no columns!");
		
		StringBuffer sb = new StringBuffer();
		sb.append("CREATE TABLE ");
		sb.append(name);
		sb.append(" (");
		for (int i = 0; i < columnList.size(); i++) {
			if (i > 0) sb.append(", ");
			sb.append(columnList.get(i).getCreateSQL());
			Column reference = referenceList.get(i);
			// A reference is written right after its column's definition, as "... REFERENCES
			// customer (id)".
			if (reference != null) {
				sb.append(" REFERENCES ");
				sb.append(reference.getTable().getName());
				sb.append(" (");
				sb.append(reference.getName());
				sb.append(")");
			}
		}
		
		if (primaryKey != null) {
			sb.append(", PRIMARY KEY (");
			for (int i = 0; i < primaryKey.length; i++) {
				if (i > 0) sb.append(", ");
				sb.append(primaryKey[i].getName());
			}
			sb.append(")");
		}
		
		sb.append(")");
		
		// Dimensions are only emitted for database type 5
		if (dimensionList.size() > 0 && Config.getDatabaseType() == 5) {
			sb.append(" ORGANIZE BY DIMENSIONS (");
			for (int i = 0; i < dimensionList.size(); i++) {
				if (i > 0) sb.append(", ");
				Column[] columns = dimensionList.get(i);
				// A single-column dimension is written bare and a multi-column one in parentheses.
				// For example, dimensions [a] and [b, c] give "ORGANIZE BY DIMENSIONS (a, (b,
				// c))".
				if (columns.length != 1) {
					sb.append("(");
					for (int j = 0; j < columns.length; j++) {
						if (j > 0) sb.append(", ");
						sb.append(columns[j].getName());
					}
					sb.append(")");
				} else sb.append(columns[0].getName());
			}
			sb.append(")");
		}
		
		return sb.toString();
	}

	/**
	 * Gets a SQL-like string for deleting this table.
	 * @return the SQL to drop (delete) this table 
	 */
	@Override
	public String getDropSQL() {
		return "DROP TABLE " + name;
	}
	
	/**
	 * Gets a SQL-like string that can be used to insert or select values.
	 * @return the string representation of this table
	 */
	@Override
	public String getSQL() {
		return name;
	}
	
	/**
	 * Gets a list of tables this table dependent on.
	 * @return the referenced tables by this table
	 */
	@Override
	public Collection<CreatableTable> getDependentTables() {
		HashSet<CreatableTable> result = new HashSet<CreatableTable>();
		
		for (int i = 0; i < referenceList.size(); i++) {
			Column reference = referenceList.get(i);
			// The referenced column's table is cast to CreatableTable, so a reference into any
			// other table type throws ClassCastException here.
			if (reference != null) result.add((CreatableTable) reference.getTable());
		}
		
		return result;
	}
	
	/**
	 * Gets a list of columns associated with this table.
	 * @return the columns in this table
	 */
	@Override
	public List<Column> getColumns() {
		// The internal list is returned, so changes made through it bypass the checks in
		// addColumn.
		return columnList;
	}
	
	/**
	 * Gets a column with its name
	 * @param name the name of the column
	 * @return the column specified by its name
	 */
	@Override
	public Column getColumn(String name) {
		// The lookup name is lower-cased, so a column is found only if its stored name is lower
		// case.
		name = name.toLowerCase();
		for (Column c : columnList) {
			if (c.getName().equals(name)) return c;
		}
		
		throw new SORRuntimeException("Column name " + name + " is not found in table " + this.name);
	}

	/**
	 * Gets an optimized version of this table
	 * @return the optimized version of this table
	 * @see com.ibm.iodt.sor.db.sql.AbstractTable#optimize()
	 */
	@Override
	public AbstractTable optimize() {
		return this;
	}

}
