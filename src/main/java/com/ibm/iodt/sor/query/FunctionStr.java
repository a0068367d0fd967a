/*
 * Renders the string form of an expression as SQL. The lexical facet is the argument's lexical
 * value or its URI; the language is always the empty string and the datatype always a null string.
 * The three facets are offered unconditionally, so the guard in toSQL only turns other facets,
 * such as boolean, into getNullSQL.
 */
package com.ibm.iodt.sor.query;

import com.ibm.iodt.sor.db.sql.SQLExpression;
import com.ibm.iodt.sor.db.sql.SQLExpressionCoalesce;
import com.ibm.iodt.sor.db.sql.SQLExpressionConstant;
import com.ibm.iodt.sor.db.sql.SQLExpressionNull;
import com.ibm.iodt.sor.utils.SORException;
import com.ibm.iodt.sor.utils.SORRuntimeException;

public class FunctionStr extends Expression {

	Expression e;

	public FunctionStr(Expression e) {
		this.e = e;
	}

	@Override
	public SQLExpression toSQL(AndPattern pattern, int facet) throws SORException {
		// getPossibleFacets ignores the argument, so this check depends only on which facet is
		// asked for.
		if ((getPossibleFacets(pattern) & facet) != facet) {
			return getNullSQL(facet);
		}
		switch (facet) {
		case FACET_LEXICAL:
			SQLExpression res = null;
			SQLExpression altResult = null;
			// The lexical facet of the argument is preferred, with COALESCE falling back to its URI
			// when both are possible. If neither is possible, a null string is returned.
			if ((e.getPossibleFacets(pattern) & FACET_LEXICAL) != 0)
				res = e.toSQL(pattern, FACET_LEXICAL);
			// The URI facet is the COALESCE fallback, e.g. for an argument offering both, the
			// row's lexical value is used and the URI only where that is null.
			if ((e.getPossibleFacets(pattern) & FACET_URI) != 0) {
				altResult = e.toSQL(pattern, FACET_URI);
				if (res != null)
					res = new SQLExpressionCoalesce(new SQLExpression[] { res, altResult });
				else 
					res = altResult;
			}
			if (res != null)
				return res;
			return new SQLExpressionNull(SQLExpression.TYPE_STRING);
		case FACET_LANGUAGE:
			return new SQLExpressionConstant("");
		case FACET_DATATYPE_URI:
			// The datatype is a null string rather than a constant URI.
			return new SQLExpressionNull(SQLExpression.TYPE_STRING);
		}
		throw new SORRuntimeException("Unsupported facet: " + facet);
	}

	@Override
	public int getPossibleFacets(AndPattern pattern) {
		return FACET_LEXICAL | FACET_LANGUAGE | FACET_DATATYPE_URI;
	}

	@Override
	public String toString() {
		return "STR(" + e + ")";
	}
}
