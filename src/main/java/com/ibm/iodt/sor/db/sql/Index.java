package com.ibm.iodt.sor.db.sql;

import com.ibm.iodt.sor.utils.Config;
import com.ibm.iodt.sor.utils.SORRuntimeException;

import java.util.HashSet;
import java.util.List;

/**
 * Index of SOR tables. Indices are structures in the database which provide efficient search on frequent key attributes. Indices are, like views, derived from tables, and do not contain data.<br>
 */
public class Index
{
    protected String name;
    protected Table table;
    /**
     * Stored lowercase and in the order given, which becomes the column order of the created
     * index.
     */
    protected String[] columnNames;
    protected boolean isUnique = false;
    protected boolean isClustered = false;

    /**
     * Construct an index.
     * @param name
     *          The name of the index.
     * @param table
     *         The table on which the index is set.
     * @param columnNames
     *            The names of all columns which should be indexed. It should contain at least one, otherwise SORRuntimeException will be thrown.
     *            All columns should be contained in the table, otherwise SORRuntimeException will be thrown.
     */
    public Index(String name, Table table, String ... columnNames)
    {
	// 0. Data checking and conversion

	// 0.1 at least contain one column
	if (columnNames.length == 0)
	    throw new SORRuntimeException("Indices should contain at least one column.");
	// 0.2 the columns should be in the table
	this.name = name.toLowerCase();
	this.table = table;
	// Collects the table's lowercase column names once, so each requested name is a single set
	// lookup.
	List<Column> list = table.getColumns();
	HashSet<String> nameSet = new HashSet<String>(list.size());
	for (Column c : list)
	    nameSet.add(c.getName());
	this.columnNames = new String[columnNames.length];
	for (int i = 0; i < columnNames.length; i++)
	{
	    // Names are lowercased to match Column. For example, "Subj" matches column subj, and the
	    // first unknown name throws.
	    this.columnNames[i] = columnNames[i].toLowerCase();
	    if (!nameSet.contains(this.columnNames[i]))
		throw new SORRuntimeException("The column " + columnNames[i] + " is not contained in the table " + table.getName());
	}
    }

    /**
     * Construct an index. <br>
     * @param name
     *          The name of the index.
     * @param columns
     *            The columns which should be indexed. They should belong to a physical table, otherwise SORRuntimeException will be thrown.<br>
     *            All columns should belong to the same table, otherwise SORRuntimeException will be thrown.
     */
    public Index(String name, Column ... columns)
    {
	// 0. Data checking and conversion
	// 0.1 the columns should be from a physical table
	if (columns[0].getTable() == null || !(columns[0].getTable() instanceof Table))
	    throw new SORRuntimeException("Index can be created only on physical tables.");
	// columns[0] has already been read here, so an empty array ends in
	// ArrayIndexOutOfBoundsException, not SORRuntimeException.
	this.name = name.toLowerCase();
	this.table = (Table) columns[0].getTable();
	this.columnNames = new String[columns.length];
	for (int i = 0; i < columns.length; i++)
	{
	    // Tables are compared by identity, so two table objects with the same name count as
	    // different tables.
	    if (columns[i].getTable() != this.table)
		throw new SORRuntimeException("All columns should belongs to one same table.");
	    // Column names are already lowercase, so they are copied as they are.
	    this.columnNames[i] = columns[i].getName();
	}
    }

    /**
     * Set whether this index should be clustered.
     * @param isClustered
     *           whether to create a clustered index. By default is not clustered
     */
    public void setClustered(boolean isClustered)
    {
	// Only database types 4 and 5 use this flag; see getCreateSQL.
	this.isClustered = isClustered;
    }

    /**
     * Set whether this index should be unique.<br>
     * @param isUnique
     *           whether to create a unique index. By default is not unique.
     */
    public void setUnique(boolean isUnique)
    {
	this.isUnique = isUnique;
    }

    /**
     * Create the SQL code for creating this index in table.<br>
     * For example, a unique index createabove_idx for boolean_table is like <br>
     * <code>
     * CREATE UNIQUE INDEX createabove_idx ON boolean_table ( createabove )
     * </code>
     * @return
     *      The SQL code for creating this index.
     */
    public String getCreateSQL()
    {
	StringBuffer sb = new StringBuffer();
	sb.append("CREATE ");
	if (this.isUnique)
	    sb.append("UNIQUE ");
	// Database type 4 puts CLUSTERED before INDEX. Type 5 adds CLUSTER after the column list
	// instead, and other types ignore isClustered.
	if (Config.getDatabaseType() == 4 && this.isClustered)
	    sb.append("CLUSTERED ");
	sb.append("INDEX ");
	sb.append(this.name);
	sb.append(" ON ");
	sb.append(this.table.getName());
	sb.append(" ( ");
	for (int i = 0; i < columnNames.length; i++)
	{
	    if (i > 0)
		sb.append(", ");
	    sb.append(columnNames[i]);
	}
	sb.append(" )");
	// Example for type 5: CREATE INDEX i ON t ( a, b ) CLUSTER.
	if (Config.getDatabaseType() == 5 && this.isClustered)
	    sb.append(" CLUSTER");
	return sb.toString();
	}

    /**
     * Create the SQL code to drop this index.<br>
     * It is like <code>DROP INDEX index_name</code>, with <code>ON table_name</code> appended for some databases.
     * @return
     *      The SQL code for dropping the index.
     */
    public String getDropSQL()
    {
	// Database types 2 and 4 add the table name after the index name.
	if (Config.getDatabaseType() == 2 || Config.getDatabaseType() == 4)
	{
	    return "DROP INDEX " + this.name + " ON " + this.table.getName();
	}
	return "DROP INDEX " + this.name;
    }

    /**
     * Get the name of this index.
     * @return
     *     the name of this index.
     */
    public String getName()
    {
	return this.name;
    }

}
