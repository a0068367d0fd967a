/*
 * Supplies UNION as the keyword placed between combined sub-queries.
 */
package com.ibm.iodt.sor.db.sql;

public class SelectStatementUnion extends SelectStatementResultCombination {

	@Override
	protected String getOperator() {
		return " UNION ";
	}

}
