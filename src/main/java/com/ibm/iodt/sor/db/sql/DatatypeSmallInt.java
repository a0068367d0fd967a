package com.ibm.iodt.sor.db.sql;

import com.ibm.iodt.sor.utils.Config;

/**
 * Do NOT use this class directly. Use {@link DatatypeFactory} instead.
 */
public class DatatypeSmallInt extends Datatype
{
    DatatypeSmallInt()
    {
    }

    /**
     * Database type 3 uses NUMBER(5), and every other type gets SMALLINT.
     */
    public String getSQL()
    {
	if (Config.getDatabaseType() == 3)
	    return "NUMBER(5)";
	else
	    return "SMALLINT";
    }

    @Override
    public int getExpressionType()
    {
	return 1;
    }
}
