package com.ibm.iodt.sor.db.sql;

import java.util.Collection;

/**
 * This class is the base class for all tables. 
 */
public abstract class AbstractTable
{
    /**
     * Create the complete SQL for this table.
     */
    public abstract String getSQL();

    /**
     * 
     * Get all the physical tables dependent by this table.<br>
     * @return
     *          The collection of all dependent tables, in no particular order.
     */
    public abstract Collection<CreatableTable> getDependentTables();
    
    /**
     * Optimize self, to make the SQL query efficient.
     * @return
     *          The optimized table, can be self or some other table.
     */
    public abstract AbstractTable optimize();
}
