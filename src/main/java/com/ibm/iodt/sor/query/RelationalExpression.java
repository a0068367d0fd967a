package com.ibm.iodt.sor.query;

import com.ibm.iodt.sor.db.sql.SQLExpression;
import com.ibm.iodt.sor.db.sql.SQLExpressionBinary;
import com.ibm.iodt.sor.db.sql.SQLExpressionCase;
import com.ibm.iodt.sor.db.sql.SQLExpressionConstant;
import com.ibm.iodt.sor.db.sql.SQLExpressionNull;
import com.ibm.iodt.sor.db.sql.SQLExpressionUnary;
import com.ibm.iodt.sor.utils.SORException;
import com.ibm.iodt.sor.utils.SORRuntimeException;

/**
 * A binary comparison (=, !=, &gt;, &gt;=, &lt;, &lt;=) of two expressions. 46 = 2|4|8|32.<p>
 * 
 * The operands are compared on one facet both of them can give, chosen by
 * {@link #getComparedFacet(AndPattern)}; = and != on the lexical facet compare the language tag
 * and the datatype too.
 * 
 * @see com.ibm.iodt.sor.query.Expression
 */
public class RelationalExpression extends Expression {

	/**
	 * Operator codes, in the same order as SQLExpressionBinary.EQUAL ... LESSER_OR_EQUAL.
	 */
	public static final int OPERATOR_EQUAL = 3001;
	public static final int OPERATOR_NOT_EQUAL = 3002;
	public static final int OPERATOR_GREATER = 3003;
	public static final int OPERATOR_GREATER_OR_EQUAL = 3004;
	public static final int OPERATOR_LESS = 3005;
	public static final int OPERATOR_LESS_OR_EQUAL = 3006;

	private static final String[] OPERATOR_STRINGS = { " = ", " != ", " > ", " >= ", " < ", " <= " };

	/**
	 * Facets tried in order for the comparison. Typed values come before strings, so 5 &lt; 10
	 * holds numerically; the id and boolean facets are tried only for (in)equality.
	 */
	private static final int[] COMPARED_FACETS = { Expression.FACET_ID, Expression.FACET_NUMBER,
			Expression.FACET_DATE_TIME, Expression.FACET_BOOLEAN, Expression.FACET_STRING, Expression.FACET_URI,
			Expression.FACET_LEXICAL };

	protected int op;
	protected Expression ex1;
	protected Expression ex2;

	public RelationalExpression(int op, Expression ex1, Expression ex2) {
		if (op < OPERATOR_EQUAL || op > OPERATOR_LESS_OR_EQUAL)
			throw new SORRuntimeException("Invalid operator in expression: " + op);
		this.op = op;
		this.ex1 = ex1;
		this.ex2 = ex2;
	}

	public Expression getEx1() {
		return ex1;
	}

	public Expression getEx2() {
		return ex2;
	}

	public int getOp() {
		return op;
	}

	/**
	 * The first facet of COMPARED_FACETS both operands can give, or 0 if there is none. The id
	 * and boolean facets are skipped unless the operator is = or !=.
	 */
	protected int getComparedFacet(AndPattern pattern) throws SORException {
		int common = ex1.getPossibleFacets(pattern) & ex2.getPossibleFacets(pattern);
		for (int i = 0; i < COMPARED_FACETS.length; i++) {
			int facet = COMPARED_FACETS[i];
			if ((facet == Expression.FACET_ID || facet == Expression.FACET_BOOLEAN) && op != OPERATOR_EQUAL && op != OPERATOR_NOT_EQUAL)
				continue;
			if ((common & facet) != 0)
				return facet;
		}
		return 0;
	}

	@Override
	public SQLExpression toSQL(AndPattern pattern, int facet) throws SORException {
		if ((getPossibleFacets(pattern) & facet) != facet)
			return getNullSQL(facet);
		switch (facet) {
		case Expression.FACET_BOOLEAN:
		case Expression.FACET_LEXICAL:
			SQLExpression result;
			int compared = getComparedFacet(pattern);
			// Operands with no facet in common cannot be compared: the condition is unknown.
			if (compared == 0)
				result = new SQLExpressionNull(4);
			else if (compared == Expression.FACET_LEXICAL && (op == OPERATOR_EQUAL || op == OPERATOR_NOT_EQUAL)) {
				// Literals are equal when lexical form, language tag and datatype all agree.
				SQLExpression lexical = new SQLExpressionBinary(SQLExpressionBinary.EQUAL,
						ex1.toSQL(pattern, compared), ex2.toSQL(pattern, compared));
				SQLExpression lang = new SQLExpressionBinary(SQLExpressionBinary.EQUAL,
						ex1.toSQL(pattern, Expression.FACET_LANGUAGE), ex2.toSQL(pattern, Expression.FACET_LANGUAGE));
				result = new SQLExpressionBinary(SQLExpressionBinary.AND, new SQLExpressionBinary(SQLExpressionBinary.AND,
						lexical, lang), new SQLExpressionBinary(SQLExpressionBinary.EQUAL, datatype(ex1, pattern),
						datatype(ex2, pattern)));
				if (op == OPERATOR_NOT_EQUAL)
					result = new SQLExpressionUnary(SQLExpressionUnary.NOT, result);
			} else if (compared == Expression.FACET_BOOLEAN) {
				// Truth values are equal when both hold or neither does.
				SQLExpression a = ex1.toSQL(pattern, compared), b = ex2.toSQL(pattern, compared);
				result = new SQLExpressionBinary(SQLExpressionBinary.OR, new SQLExpressionBinary(SQLExpressionBinary.AND, a, b),
						new SQLExpressionBinary(SQLExpressionBinary.AND, new SQLExpressionUnary(SQLExpressionUnary.NOT, a),
								new SQLExpressionUnary(SQLExpressionUnary.NOT, b)));
				if (op == OPERATOR_NOT_EQUAL)
					result = new SQLExpressionUnary(SQLExpressionUnary.NOT, result);
			} else
				result = new SQLExpressionBinary(op - OPERATOR_EQUAL + SQLExpressionBinary.EQUAL,
						ex1.toSQL(pattern, compared), ex2.toSQL(pattern, compared));
			if (facet == Expression.FACET_BOOLEAN)
				return result;
			// "1" when the comparison holds, "0" for its NOT; no ELSE, so
			// SQLExpressionBinary.optimize can reduce a comparison of this CASE with a constant.
			SQLExpressionCase caseExp = new SQLExpressionCase();
			caseExp.addWhenClause(result, new SQLExpressionConstant("1"));
			caseExp.addWhenClause(new SQLExpressionUnary(SQLExpressionUnary.NOT, result), new SQLExpressionConstant("0"));
			return caseExp;
		case Expression.FACET_LANGUAGE:
			return new SQLExpressionConstant("");
		case Expression.FACET_DATATYPE_URI:
			return new SQLExpressionConstant("http://www.w3.org/2001/XMLSchema#boolean");
		default:
			throw new SORRuntimeException("Unsupported facet: " + facet);
		}
	}

	/**
	 * The datatype URI of an operand, "" for none. Not COALESCE: Derby compares COALESCE(uri, '')
	 * as if the left join to the datatype table were an inner one, and loses the plain literals.
	 */
	private static SQLExpression datatype(Expression ex, AndPattern pattern) throws SORException {
		SQLExpression uri = ex.toSQL(pattern, Expression.FACET_DATATYPE_URI);
		return new SQLExpressionCase().addWhenClause(new SQLExpressionUnary(SQLExpressionUnary.IS_NULL, uri),
				new SQLExpressionConstant("")).setElseResult(uri);
	}

	@Override
	public int getPossibleFacets(AndPattern pattern) {
		return Expression.FACET_LEXICAL | Expression.FACET_LANGUAGE | Expression.FACET_DATATYPE_URI
				| Expression.FACET_BOOLEAN;
	}

	@Override
	public String toString() {
		return "(" + ex1 + OPERATOR_STRINGS[op - OPERATOR_EQUAL] + ex2 + ")";
	}
}
