package com.ibm.iodt.sor.db.sql;

import com.ibm.iodt.sor.utils.Config;

/**
 * Do NOT use this class directly. Use {@link DatatypeFactory} instead.
 */
public class DatatypeFloat extends Datatype
{
    DatatypeFloat()
    {
    }

    /**
     * Database type 3 gets BINARY_FLOAT and type 4 gets REAL. Every other type gets FLOAT.
     */
    public String getSQL()
    {
	if (Config.getDatabaseType() == 3)
	    return "BINARY_FLOAT";
	if (Config.getDatabaseType() == 4)
	    return "REAL";
	else
	    return "FLOAT";
    }

    @Override
    public int getExpressionType()
    {
	return 1;
    }
}
