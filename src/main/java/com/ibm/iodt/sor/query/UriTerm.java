/*
 * Constant URI operand in a query pattern that yields the URI itself only for the individual-ID
 * facet and the null expression from getNullSQL for every other facet.
 */
package com.ibm.iodt.sor.query;

import com.ibm.iodt.sor.db.sql.SQLExpression;
import com.ibm.iodt.sor.db.sql.SQLExpressionConstant;

public class UriTerm extends VarOrTerm {
	protected String uri;

	public UriTerm( String uri ) {
		this.uri = uri;
	}
	
	public String getUri() {
		return uri;
	}

	public SQLExpression toSQL( AndPattern pattern, int facet ) {
		if( facet == Variable.VAR_INDIVIDUAL_ID ) {
			return new SQLExpressionConstant( uri );
		} else {
			return getNullSQL( facet );
		}
	}

	public int getPossibleFacets( AndPattern pattern ) {
		return Variable.VAR_INDIVIDUAL_ID;
	}

	public String toString() {
		return String.valueOf( uri );
	}
}
