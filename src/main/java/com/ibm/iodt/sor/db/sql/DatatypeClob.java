/*
 * A large text type with expression type 2. Database type 4 gets XML, which drops maxLength. Every
 * other type gets CLOB with the length, e.g. 4000 gives CLOB (4000).
 */
package com.ibm.iodt.sor.db.sql;

import com.ibm.iodt.sor.utils.Config;

/**
 * Do NOT use this class directly. Use {@link DatatypeFactory} instead.
 */
public class DatatypeClob extends Datatype
{
    protected int maxLength;

    DatatypeClob(int maxLength)
    {
	this.maxLength = maxLength;
    }

    public String getSQL()
    {
	if (Config.getDatabaseType() == 4)
	{
	    return "XML";
	}
	else if (Config.getDatabaseType() == 3)
	{
	    return "CLOB (" + maxLength + ")";
	}
	else
	{
	    return "CLOB (" + maxLength + ")";
	}
    }

    @Override
    public int getExpressionType()
    {
	return 2;
    }
}
