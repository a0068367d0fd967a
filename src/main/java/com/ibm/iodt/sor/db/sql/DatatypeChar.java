/*
 * A fixed-length text type whose SQL carries the length: length 10 gives NCHAR (10) under database
 * types 3 and 4, and CHAR (10) otherwise.
 */
package com.ibm.iodt.sor.db.sql;

import com.ibm.iodt.sor.utils.Config;

/**
 * Do NOT use this class directly. Use {@link DatatypeFactory} instead.
 */
public class DatatypeChar extends Datatype
{
    protected int maxLength;

    DatatypeChar(int maxLength)
    {
	this.maxLength = maxLength;
    }

    public String getSQL()
    {
	if (Config.getDatabaseType() == 4 || Config.getDatabaseType() == 3)
	    return "NCHAR (" + maxLength + ")";
	else
	    return "CHAR (" + maxLength + ")";
    }
    
    @Override
    public int getExpressionType()
    {
	return 2;
    }
}
