package com.ibm.iodt.sor.db.sql;

import com.ibm.iodt.sor.utils.Config;

/**
 * Do NOT use this class directly. Use {@link DatatypeFactory} instead.
 */
public class DatatypeInt extends Datatype
{
    DatatypeInt()
    {
    }

    /**
     * Database type 3 uses NUMBER(10), and all other types get INT.
     */
    public String getSQL()
    {
	if (Config.getDatabaseType() == 3)
	    return "NUMBER(10)";
	else
	    return "INT";
    }

    @Override
    public int getExpressionType()
    {
	return 1;
    }
}
