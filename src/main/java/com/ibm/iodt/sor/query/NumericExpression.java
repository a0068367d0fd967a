/*
 * Translates a chain of arithmetic operands into a left-nested SQL arithmetic expression. The
 * operands and their operator ids are the expList and opList inherited from ConsecutiveExpression.
 * A single operand passes through unchanged. Otherwise every operand must offer the number facet,
 * a check getPossibleFacets caches until isChanged is set again. With several operands, the
 * lexical facet is the numeric result converted to a string, and the datatype is reported as XML
 * Schema double.
 */
package com.ibm.iodt.sor.query;

import com.ibm.iodt.sor.db.sql.SQLExpression;
import com.ibm.iodt.sor.db.sql.SQLExpressionBinary;
import com.ibm.iodt.sor.db.sql.SQLExpressionConstant;
import com.ibm.iodt.sor.db.sql.SQLExpressionUnary;
import com.ibm.iodt.sor.utils.SORException;
import com.ibm.iodt.sor.utils.SORRuntimeException;

public class NumericExpression extends ConsecutiveExpression {
	/**
	 * Facet mask from the last recompute, valid only while isChanged stays false.
	 */
	protected int facetCache;

	/**
	 * Operator ids checked by isValidOperator and mapped to SQL binary operators in toSQL.
	 * opList.get(i) is the operator before operand i, so entry 0 is never read.
	 */
	public static final int OPERATOR_PLUS = 2001;
	public static final int OPERATOR_MINUS = 2002;
	public static final int OPERATOR_MULTIPLY = 2003;
	public static final int OPERATOR_DIVIDE = 2004;

	@Override
	public SQLExpression toSQL(AndPattern pattern, int facet) throws SORException {
		// A single operand has no operator, so its own SQL is used for any facet, bypassing the
		// facet check below.
		if (expList.size() == 1)
			return expList.get(0).toSQL(pattern, facet);
		if ((getPossibleFacets(pattern) & facet) != facet) {
			return getNullSQL(facet);
		}

		switch (facet) {
		case FACET_LEXICAL:
		case FACET_NUMBER:
			SQLExpression result = null;
			// Operands fold left in list order. For operands a, b, c with operators PLUS then
			// MULTIPLY, the result is MULTIPLY(PLUS(a, b), c).
			for (int i = 0; i < expList.size(); i++) {
				// Every operand is rendered as a number, even when the lexical facet is requested.
				SQLExpression exp = expList.get(i).toSQL(pattern, FACET_NUMBER);
				if (i == 0) {
					result = exp;
				} else {
					int op;
					// Any other id throws.
					switch (opList.get(i)) {
					case OPERATOR_PLUS:
						op = SQLExpressionBinary.PLUS;
						break;
					case OPERATOR_MINUS:
						op = SQLExpressionBinary.MINUS;
						break;
					case OPERATOR_MULTIPLY:
						op = SQLExpressionBinary.MULTIPLY;
						break;
					case OPERATOR_DIVIDE:
						op = SQLExpressionBinary.DIVIDE;
						break;
					default:
						throw new SORRuntimeException("Unexpected operator id: " + opList.get(i));
					}
					result = new SQLExpressionBinary(op, result, exp);
				}
			}
			if (facet == FACET_NUMBER)
				return result;
			// The lexical facet wraps the numeric result in TO_STRING.
			return new SQLExpressionUnary(SQLExpressionUnary.TO_STRING, result);
		case FACET_LANGUAGE:
			return new SQLExpressionConstant("");
		case FACET_DATATYPE_URI:
			return new SQLExpressionConstant("http://www.w3.org/2001/XMLSchema#double");
		}
		throw new SORRuntimeException("Unsupported facet: " + facet);
	}

	@Override
	public int getPossibleFacets(AndPattern pattern) throws SORException {
		if (expList.size() == 1)
			return expList.get(0).getPossibleFacets(pattern);
		// Recomputed only while isChanged is set; otherwise the cached mask is returned. It
		// drops to 0 if any operand lacks the number facet.
		if (isChanged) {
			isChanged = false;
			facetCache = FACET_LEXICAL | FACET_LANGUAGE | FACET_DATATYPE_URI | FACET_NUMBER;
			for (int i = 0; i < expList.size(); i++)
				if ((expList.get(i).getPossibleFacets(pattern) & FACET_NUMBER) == 0) {
					facetCache = 0;
					break;
				}
		}
		return facetCache;
	}

	@Override
	protected boolean isValidOperator(int op) {
		// Accepts exactly the four ids above; toSQL throws for any other id, and toString prints
		// no operator for one.
		if (op != OPERATOR_PLUS && op != OPERATOR_MINUS && op != OPERATOR_MULTIPLY && op != OPERATOR_DIVIDE)
			return false;
		return true;
	}

	@Override
	public String toString() {
		// Operators are printed between the operands' own toString forms inside one pair of
		// parentheses, e.g. "(a + b)".
		StringBuffer sb = new StringBuffer();
		sb.append("(");
		for (int i = 0; i < expList.size(); i++) {
			if (i > 0)
				switch (opList.get(i)) {
				case OPERATOR_PLUS:
					sb.append(" + ");
					break;
				case OPERATOR_MINUS:
					sb.append(" - ");
					break;
				case OPERATOR_MULTIPLY:
					sb.append(" * ");
					break;
				case OPERATOR_DIVIDE:
					sb.append(" / ");
					break;
				default:
					break;
				}
			sb.append(expList.get(i));
		}
		sb.append(")");
		return sb.toString();
	}
}
