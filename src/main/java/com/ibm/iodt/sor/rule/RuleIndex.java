package com.ibm.iodt.sor.rule;

import com.ibm.iodt.sor.utils.SORConcurrencyException;
import com.ibm.iodt.sor.utils.SORException;

import java.sql.SQLException;

/**
 * Index operations on rule tables; each returns a boolean and may throw SORException, SQLException
 * or SORConcurrencyException. A removeAllRuleIndex call with exactly one String resolves to the
 * single-table overload, since Java prefers fixed arity over varargs.
 */
public interface RuleIndex {
	/**
	 * creates indexes on a rule table.
	 * @param 	tableName the name of the rule table to be created indexes on
	 * @param 	columnNames the names of columns for which the index is created
	 * @throws 	SORException
	 * @throws 	SQLException
	 * @throws 	SORConcurrencyException
	 */		
	public boolean createRuleIndex(String tableName, String... columnNames) throws SORException, SQLException, SORConcurrencyException ;
	
	/**
	 * removes indexes from a rule table.
	 * @param 	tableName the name of the rule table to be removed indexes from
	 * @param 	columnNames the names of columns for which the index is removed
	 * @throws 	SORException
	 * @throws 	SQLException
	 * @throws 	SORConcurrencyException
	 */			
	public boolean removeRuleIndex(String tableName, String... columnNames) throws SORException, SQLException, SORConcurrencyException;
	
	/**
	 * removes all indexes from one or more rule tables.
	 * @param 	tableNames table names has indexes which will be removed.
	 * @throws 	SORException
	 * @throws 	SQLException
	 * @throws 	SORConcurrencyException
	 */		
	public boolean removeAllRuleIndex(String... tableNames)  throws SORException, SQLException, SORConcurrencyException;
	
	/**
	 * removes all indexes from one rule table.
	 * @param 	tableName table name has indexes which will be removed.
	 * @throws 	SORException
	 * @throws 	SQLException
	 * @throws 	SORConcurrencyException
	 */		
	public boolean removeAllRuleIndex(String tableName)  throws SORException, SQLException, SORConcurrencyException;	
}
