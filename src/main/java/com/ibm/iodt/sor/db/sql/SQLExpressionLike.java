package com.ibm.iodt.sor.db.sql;

import com.ibm.iodt.sor.utils.SORRuntimeException;

import java.util.Collection;
import java.util.HashSet;

public class SQLExpressionLike extends SQLExpression {

	protected SQLExpression str, pattern;
	protected SQLExpression escape;
	
	/**
	 * Constructs a LIKE predicate utility.
	 * @param str The candidate string. It must be a string type expression.
	 * @param pattern The pattern against which the candidate string is matched.
	 */
	public SQLExpressionLike(SQLExpression str, SQLExpression pattern) {
		// The AND of all types with 2 is nonzero only if every part may be a string. For example,
		// 2&2&2 gives 2 and passes, and 7 also passes, but a numeric part (1) gives 0.
		if ((str.getResultType()& pattern.getResultType()& 2)==0) {
			throw new SORRuntimeException("The string part and pattern part of a LIKE expression must be string valued expressions.");
		}
		this.str = str;
		this.pattern = pattern;
		this.escape = null;
	}

	/**
	 * Constructs a LIKE predicate utility.
	 * @param str The candidate string. It must be a string type expression.
	 * @param pattern The pattern against which the candidate string is matched.
	 * @param escape The ESCAPE expression to be used to escape the LIKE expression.
	 */
	public SQLExpressionLike(SQLExpression str, SQLExpression pattern, SQLExpression escape) {
		if ((str.getResultType()&pattern.getResultType()&escape.getResultType()&2)==0) {
			throw new SORRuntimeException("The string part, pattern part and escape part of a LIKE expression must be string valued expressions.");
		}
		this.str = str;
		this.pattern = pattern;
		this.escape = escape;
	}

	public String getSQL() {
		StringBuffer sb = new StringBuffer();
		sb.append("(");
		sb.append(str.getSQL());
		sb.append(" LIKE ");
		sb.append(pattern.getSQL());
		if (escape!=null) {
			sb.append(" ESCAPE ");
			sb.append(escape.getSQL());
		}
		sb.append(")");
		return sb.toString();
	}

	public int getResultType() {
		return 4;
	}

	public Collection<CreatableTable> getDependentTables() {
		HashSet<CreatableTable> result = new HashSet<CreatableTable>();
		result.addAll(str.getDependentTables());
		result.addAll(pattern.getDependentTables());
		if (escape!=null) result.addAll(escape.getDependentTables());
		return result;
	}
	
	public SQLExpression optimize() {
		str = str.optimize();
		pattern = pattern.optimize();
		if (escape!=null) escape = escape.optimize();
		// A NULL candidate, pattern or escape makes LIKE unknown, so the whole predicate becomes a
		// boolean NULL. escape may be null, and instanceof is simply false then.
		if ((str instanceof SQLExpressionNull) || (pattern instanceof SQLExpressionNull) || (escape instanceof SQLExpressionNull)) {
			return new SQLExpressionNull(4);
		}
		return this;
	}

}
