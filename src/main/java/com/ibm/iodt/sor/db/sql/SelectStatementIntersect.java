/*
 * Supplies INTERSECT as the keyword placed between combined sub-queries.
 */
package com.ibm.iodt.sor.db.sql;

public class SelectStatementIntersect extends SelectStatementResultCombination {

	@Override
	protected String getOperator() {
		return " INTERSECT ";
	}

}
