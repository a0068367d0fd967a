package com.ibm.iodt.sor.db.sql;

import com.ibm.iodt.sor.utils.Config;

/**
 * Do NOT use this class directly. Use {@link DatatypeFactory} instead.
 */
public class DatatypeBigInt extends Datatype
{
    DatatypeBigInt()
    {
    }

    /**
     * Database type 3 uses NUMBER(19), and every other type gets BIGINT.
     */
    public String getSQL()
    {
	if (Config.getDatabaseType() == 3)
	    return "NUMBER(19)";
	else
	    return "BIGINT";
    }

    @Override
    public int getExpressionType()
    {
	return 1;
    }
}
