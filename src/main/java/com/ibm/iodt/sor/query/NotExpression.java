/*
 * Translates logical negation into SQL and always offers the lexical, language, datatype and
 * boolean facets. The boolean and lexical facets both read the operand's boolean facet. Boolean
 * applies NOT to it, lexical maps it to "0" or "1" through a CASE, and language and datatype are
 * constants describing an XML Schema boolean.
 */
package com.ibm.iodt.sor.query;

import com.ibm.iodt.sor.db.sql.SQLExpression;
import com.ibm.iodt.sor.db.sql.SQLExpressionCase;
import com.ibm.iodt.sor.db.sql.SQLExpressionConstant;
import com.ibm.iodt.sor.db.sql.SQLExpressionNull;
import com.ibm.iodt.sor.db.sql.SQLExpressionUnary;
import com.ibm.iodt.sor.utils.SORException;
import com.ibm.iodt.sor.utils.SORRuntimeException;

public class NotExpression extends Expression {
	protected Expression e;

	public NotExpression(Expression e) {
		this.e = e;
	}

	@Override
	public SQLExpression toSQL(AndPattern pattern, int facet) throws SORException {
		// A facet outside the four offered ones, such as the number facet, gets getNullSQL here.
		if ((getPossibleFacets(pattern) & facet) != facet) {
			return getNullSQL(facet);
		}
		switch (facet) {
		case FACET_BOOLEAN:
			// The boolean facet falls through to the final return, which applies NOT to the
			// operand's boolean facet.
			break;
		case FACET_LEXICAL:
			// "0" when the operand condition holds, "1" for its NOT, and a null string
			// otherwise.
			SQLExpressionCase caseExp = new SQLExpressionCase();
			// The same operand expression is used bare and under NOT. When it is SQL NULL, NOT
			// NULL is also NULL, so neither WHEN matches and the else result applies.
			SQLExpression exp = e.toSQL(pattern, FACET_BOOLEAN);
			caseExp.addWhenClause(exp, new SQLExpressionConstant("0"));
			caseExp
					.addWhenClause(new SQLExpressionUnary(SQLExpressionUnary.NOT, exp), new SQLExpressionConstant(
							"1"));
			caseExp.setElseResult(new SQLExpressionNull(SQLExpression.TYPE_STRING));
			return caseExp;
		case FACET_LANGUAGE:
			return new SQLExpressionConstant("");
		case FACET_DATATYPE_URI:
			return new SQLExpressionConstant("http://www.w3.org/2001/XMLSchema#boolean");
		default:
			throw new SORRuntimeException("Unsupported facet: " + facet);
		}
		return new SQLExpressionUnary(SQLExpressionUnary.NOT, e.toSQL(pattern, FACET_BOOLEAN));
	}

	@Override
	public int getPossibleFacets(AndPattern pattern) {
		return FACET_LEXICAL | FACET_LANGUAGE | FACET_DATATYPE_URI | FACET_BOOLEAN;
	}

	@Override
	public String toString() {
		return "! " + e;
	}
}
