/*
 * A single table that also supplies its own create and drop SQL.
 */
package com.ibm.iodt.sor.db.sql;

public abstract class CreatableTable extends AbstractTableSingle
{
    public abstract String getCreateSQL();
    public abstract String getDropSQL();
}
