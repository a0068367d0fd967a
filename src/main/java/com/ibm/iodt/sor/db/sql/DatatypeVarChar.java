/*
 * A variable-length text type. Length 255 gives NVARCHAR (255) under database type 4, NVARCHAR2
 * (255) under type 3, and VARCHAR (255) otherwise.
 */
package com.ibm.iodt.sor.db.sql;

import com.ibm.iodt.sor.utils.Config;

/**
 * Do NOT use this class directly. Use {@link DatatypeFactory} instead.
 */
public class DatatypeVarChar extends Datatype
{
    protected int maxLength;

    DatatypeVarChar(int maxLength)
    {
	this.maxLength = maxLength;
    }

    public String getSQL()
    {
	if (Config.getDatabaseType() == 4)
	    return "NVARCHAR (" + maxLength + ")";
	if (Config.getDatabaseType() == 3)
	    return "NVARCHAR2 (" + maxLength + ")";
	else
	    return "VARCHAR (" + maxLength + ")";
    }

    @Override
    public int getExpressionType()
    {
	return 2;
    }
}
