/*
 * Supplies EXCEPT as the keyword placed between combined sub-queries.
 */
package com.ibm.iodt.sor.db.sql;

public class SelectStatementExcept extends SelectStatementResultCombination {

	@Override
	protected String getOperator() {
		return " EXCEPT ";
	}

}
