package com.ibm.iodt.sor.db.sql;

import com.ibm.iodt.sor.utils.Config;

/**
 * Do NOT use this class directly. Use {@link DatatypeFactory} instead.
 */
public class DatatypeDouble extends Datatype
{
    DatatypeDouble()
    {
    }

    /**
     * Database type 3 gets BINARY_DOUBLE and type 4 gets FLOAT. All others get DOUBLE, and the
     * expression type is 1 in every case.
     */
    public String getSQL()
    {
	if (Config.getDatabaseType() == 3)
	    return "BINARY_DOUBLE";
	if (Config.getDatabaseType() == 4)
	    return "FLOAT";
	else
	    return "DOUBLE";
    }
    
    @Override
    public int getExpressionType()
    {
	return 1;
    }
}
