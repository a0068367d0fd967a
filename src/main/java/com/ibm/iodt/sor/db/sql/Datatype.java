package com.ibm.iodt.sor.db.sql;

/**
 * Datatype of SOR tables. Defines what data types are supported by SOR.
 */
public abstract class Datatype
{
    public abstract String getSQL();

    public abstract int getExpressionType();

    /**
     * Equality and hash both rest on getSQL, so both follow the database type configured at call
     * time.
     */
    public boolean equals(Object obj)
    {
	if (obj == null || !(obj instanceof Datatype))
	    return false;
	else
	    return getSQL().equals(((Datatype) obj).getSQL());
    }

    public int hashCode()
    {
	return getSQL().hashCode();
    }
}
