package com.ibm.iodt.sor.db.sql;

import java.util.List;

/**
 * A table with its own name and columns. Column.getSQL puts getName in front of each column name,
 * so the name must be valid as a SQL qualifier.
 */
public abstract class AbstractTableSingle extends AbstractTable
{
    /**
     * Get the column list of this table.
     * @return
     *         The column list of the table.
     */
    public abstract List<Column> getColumns();

    /**
     * Get a column of the table by its name.
     * @param columnName
     *          The name of the column.
     * @return
     *          The column in the table with the given name.
     */
    public abstract Column getColumn(String columnName);

    /**
     * Get the name of this table.
     * @return
     *         The name of this table.
     */
    public abstract String getName();
}
