/*
 * Hands out datatypes. Each numeric create method returns the same static object on every call,
 * while each char, varchar or CLOB call builds a new object holding the requested length.
 */
package com.ibm.iodt.sor.db.sql;

/**
 * Creates Datatype instances. The numeric datatypes are shared instances.
 * 
 */
public class DatatypeFactory
{
    /**
     * These objects are built once, but their getSQL reads the configured database type on each
     * call, so sharing them does not freeze the SQL text.
     */
    protected static Datatype smallIntInstance = new DatatypeSmallInt();
    protected static Datatype intInstance = new DatatypeInt();
    protected static Datatype bigIntInstance = new DatatypeBigInt();
    protected static Datatype floatInstance = new DatatypeFloat();
    protected static Datatype doubleInstance = new DatatypeDouble();

    public static Datatype createSmallInt()
    {
	return smallIntInstance;	
    }

    public static Datatype createInt()
    {
	return intInstance;	
    }

    public static Datatype createBigInt()
    {
	return bigIntInstance;	
    }

    public static Datatype createFloat()
    {
	return (Datatype) floatInstance;	
    }
    
    public static Datatype createDouble()
    {
	return  doubleInstance; 
    }
    
    /**
     * Two calls with equal lengths give distinct objects that still compare equal, since Datatype
     * equality compares the generated SQL.
     */
    public static Datatype createChar(int maxLength)
    {
	return new DatatypeChar(maxLength);	
    }

    public static Datatype createVarChar(int maxLength)
    {
	return new DatatypeVarChar(maxLength);	
    }

    public static Datatype createClob(int maxLength)
    {
	return new DatatypeClob(maxLength);
    }
}
