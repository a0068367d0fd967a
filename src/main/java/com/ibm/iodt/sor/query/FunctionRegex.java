/*
 * Translates a regular-expression match, whose pattern must be a plain string literal, into a SQL
 * LIKE condition. The constructor converts the pattern once with toLikePattern. That method maps
 * anchors, dot wildcards and escapes to LIKE syntax, using "@" as the escape character. toSQL then
 * renders the argument's lexical facet inside a LIKE with that pattern. getPossibleFacets gates
 * toSQL: if the argument cannot give a lexical value, every facet request gets getNullSQL.
 */
package com.ibm.iodt.sor.query;

import com.ibm.iodt.sor.db.sql.SQLExpression;
import com.ibm.iodt.sor.db.sql.SQLExpressionCase;
import com.ibm.iodt.sor.db.sql.SQLExpressionConstant;
import com.ibm.iodt.sor.db.sql.SQLExpressionLike;
import com.ibm.iodt.sor.db.sql.SQLExpressionUnary;
import com.ibm.iodt.sor.utils.Config;
import com.ibm.iodt.sor.utils.SORException;
import com.ibm.iodt.sor.utils.SORRuntimeException;

public class FunctionRegex extends Expression {
	protected Expression str;

	/**
	 * Pattern in LIKE syntax, built once in the constructor and reused by every toSQL call.
	 */
	protected String likePattern;

	// The following attribute is not really needed, just for display
	protected String patternString;

	public FunctionRegex(Expression str, Expression pattern) {

		if (pattern instanceof LiteralTerm) {
			LiteralTerm l = (LiteralTerm) pattern;
			// Only a literal with an empty language and no datatype is accepted; a typed or tagged
			// literal, or any non-literal pattern, falls through to the exception below.
			if (l.getLanguage().equals("") && l.getDatatype() == null) {
				this.str = str;
				patternString = l.getLexical();
				likePattern = toLikePattern(patternString);
				return;
			}
		}

		throw new SORRuntimeException("Only plain literal constant without a language tag is accepttable as the pattern of the regular expression function.");
	}

	@Override
	public SQLExpression toSQL(AndPattern pattern, int facet) throws SORException {
		// The requested facet must be a subset of the possible mask, so when the argument has no
		// lexical facet even the boolean request becomes a null expression.
		if ((getPossibleFacets(pattern) & facet) != facet) {
			return getNullSQL(facet);
		}

		switch (facet) {
		case FACET_LEXICAL:
		case FACET_BOOLEAN:
			// The argument is always rendered as lexical, even when the boolean facet is requested.
			// "@" must match the escapes written by toLikePattern.
			SQLExpression e = new SQLExpressionLike(str.toSQL(pattern, FACET_LEXICAL), new SQLExpressionConstant(likePattern),
					new SQLExpressionConstant("@"));
			if (facet == FACET_BOOLEAN)
				return e;
			// For the lexical facet the condition becomes a CASE that yields "1" when the LIKE holds
			// and "0" for its NOT. No else result is set.
			SQLExpressionCase caseExp = new SQLExpressionCase();
			caseExp.addWhenClause(e, new SQLExpressionConstant("1"));
			caseExp.addWhenClause(new SQLExpressionUnary(SQLExpressionUnary.NOT, e), new SQLExpressionConstant("0"));
			return caseExp;

		case FACET_LANGUAGE:
			return new SQLExpressionConstant("");
		case FACET_DATATYPE_URI:
			return new SQLExpressionConstant("http://www.w3.org/2001/XMLSchema#boolean");
		}
		throw new SORRuntimeException("Unsupported facet: " + facet);
	}

	@Override
	public int getPossibleFacets(AndPattern pattern) throws SORException {
		// All four facets are offered only when the argument can give the lexical facet; otherwise
		// none are.
		if ((str.getPossibleFacets(pattern) & FACET_LEXICAL) != 0)
			return FACET_LEXICAL | FACET_LANGUAGE | FACET_DATATYPE_URI | FACET_BOOLEAN;
		return 0;
	}

	/**
	 * Converts a restricted regex to a LIKE pattern; an unanchored side gets "%", and "^" or "$"
	 * drop it. Example "^a.*b": '^' sets start, 'a' is copied, ".*" becomes "%", 'b' is copied,
	 * and with no '$' the result is "a%b%".
	 */
	protected String toLikePattern(String pattern) {
		int len = pattern.length();
		StringBuffer sb = new StringBuffer(len + 10);
		boolean start = false, end = false;
		for (int index = 0; index < len; index++) {
			char ch = pattern.charAt(index);
			switch (ch) {
			case '^':
				if (index != 0)
					throw new SORRuntimeException("Syntax error in regular expression pattern");
				start = true;
				continue;
			case '$':
				if (index != len - 1)
					throw new SORRuntimeException("Syntax error in regular expression pattern");
				end = true;
				continue;
			case '.':
				// ".*" becomes "%", ".+" becomes "_%" so at least one character must match, and a
				// lone "." becomes "_"; the index skip consumes the quantifier.
				if (index < len - 1 && pattern.charAt(index + 1) == '*') {
					index++;
					sb.append("%");
					continue;
				} else if (index < len - 1 && pattern.charAt(index + 1) == '+') {
					index++;
					sb.append("_%");
					continue;
				} else {
					sb.append("_");
					continue;
				}
			// A quantifier reaching here was not preceded by ".", which has no LIKE equivalent, so
			// it is rejected.
			case '*':
			case '+':
				throw new SORRuntimeException("Syntax error in regular expression pattern");
			// Outside database type 5 a literal percent sign is prefixed with "@" so LIKE does not
			// treat it as a wildcard.
			case '%':
				// database type 5 does not escape LIKE wildcards
				if (Config.getDatabaseType() == 5)
					sb.append("%");
				else
					sb.append("@%");
				continue;
			case '_':
				if (Config.getDatabaseType() == 5)
					sb.append("_");
				else
					sb.append("@_");
				continue;
			// "@" is the escape character itself, so it is doubled to match literally.
			case '@':
				sb.append("@@");
				continue;
			// A backslash escapes the next character, so one at the end has nothing to escape.
			// Escaped "%", "_" and "@" always get the "@" escape whatever the database type. "\t",
			// "\r" and "\n" become control characters, and any other escaped character is copied,
			// e.g. "\." gives a literal ".".
			case '\\':
				if (index == len - 1)
					throw new SORRuntimeException("Syntax error in regular expression pattern");
				index++;
				char ch2 = pattern.charAt(index);
				switch (ch2) {
				case '@':
					sb.append("@@");
					break;
				case '%':
					sb.append("@%");
					break;
				case '_':
					sb.append("@_");
					break;
				case 't':
					sb.append("\t");
					break;
				case 'r':
					sb.append("\r");
					break;
				case 'n':
					sb.append("\n");
					break;
				default:
					sb.append(ch2);
					break;
				}
				continue;
			default:
				sb.append(ch);
			}
		}
		// Example "abc$": end is set and start is not, giving "%abc".
		return (start ? "" : "%") + sb.toString() + (end ? "" : "%");
	}

	@Override
	public String toString() {
		// Shows the original regex, not the converted LIKE pattern.
		return "REGEX(" + str + ", \"" + patternString + "\")";
	}
}
