package com.ibm.iodt.sor.db.sql;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Generic column. This class is used for creating relations.
 */
public class Column extends SQLExpression
{
    /**
     * The table this column is from.
     */
    protected AbstractTableSingle table;

    /**
     * Table schema.
     */
    protected String name;
    protected Datatype datatype;
    protected boolean nullable;

    /** Create a generic column of table, nullable attribute by default.
     * @param table
     *            The relation this column is from.
     * @param name
     *            The name of this column.
     * @param datatype
     *            The datatype of this column.
     */
    public Column(AbstractTableSingle table, String name, Datatype datatype)
    {
	this(table, name, datatype, true);
    }

    /** Create a generic column of table.
     * @param table
     *            The relation this column is from.
     * @param name
     *            The name of this column, stored in lowercase.
     * @param datatype
     *            The datatype of this column.
     * @param nullable
     *            Whether this column can be null.
     */
    public Column(AbstractTableSingle table, String name, Datatype datatype, boolean nullable)
    {
	this.table = table;
	// Names are stored lowercase. Index relies on this when it matches its lowercased column names
	// against the table.
	this.name = name.toLowerCase();
	this.datatype = datatype;
	this.nullable = nullable;
    }

    /**
     * Get the datatype of this column.
     * @return
     *       The datatype of the column.
     */
    public Datatype getDatatype()
    {
	return datatype;
    }
    
    /**
     * Get the name of the column.
     * @return
     *      The column name.
     */
    public String getName()
    {
	return name;
    }

    /**
     * Get the table of the column.
     */
    public AbstractTableSingle getTable()
    {
	return table;
    }

    /**
     * Whether the column can be null or not.
     */
    public boolean isNullable()
    {
	return nullable;
    }

    /**
     * Get the SQL code to create this column.
     * @return
     *        The SQL code <code>name datatype</code>, followed by <code>NOT NULL</code> if not nullable.
     */
    public String getCreateSQL()
    {
	// Example: a non-nullable column id whose datatype SQL is INT gives "id INT NOT NULL".
	return name + " " + datatype.getSQL() + (nullable ? "" : " NOT NULL");
    }

    /**
     * Get the SQL code to select this column.
     * @return
     *        The SQL code <code>table_name.column_name</code>.
     */
    public String getSQL()
    {
	return table.getName() + "." + name;
    }

    /**
     * Tables are compared by identity and datatypes by their SQL text. hashCode combines the same
     * four fields so it stays consistent with equals.
     */
    public boolean equals(Object obj)
    {
	if (obj == null || !(obj instanceof Column))
	    return false;
	else
	{
	    Column c = (Column) obj;
	    return table == c.table && datatype.equals(c.datatype) && name.equals(c.name) && nullable == c.nullable;
	}
    }

    public int hashCode()
    {
	return table.hashCode() ^ datatype.hashCode() ^ name.hashCode() ^ (nullable ? 1 : 0);
    }

    @Override
    public int getResultType()
    {
        // A column reports whatever expression type its datatype gives.
        return this.getDatatype().getExpressionType();
    }

    @Override
    public Collection<CreatableTable> getDependentTables()
    {
        // A physical table is its own single dependency. Any other table passes on its own
        // dependent tables.
        if (table instanceof CreatableTable)
        {
            ArrayList<CreatableTable> result = new ArrayList<CreatableTable>();
            result.add((CreatableTable) table);
            return result;
        }
        else return table.getDependentTables();
    }

    @Override
    public SQLExpression optimize()
    {
	return this;
    }
}
