package com.ibm.iodt.sor.query;

import com.ibm.iodt.sor.db.sql.SQLExpression;
import com.ibm.iodt.sor.db.sql.SQLExpressionNull;
import com.ibm.iodt.sor.utils.SORException;
import com.ibm.iodt.sor.utils.SORRuntimeException;

/**
 * An abstract class representing an expression.<p>
 * 
 * An expression can have a number of facets for output,
 * e.g. an expression can have a lexical value, a datatype
 * URI, a language tag, etc (<A href="#FACET_FIELD_SUMMARY">
 * different facet types</A>).
 * <p>
 * To construct a correct SQL expression using the given Expression, 
 * the caller passes the requested facet to toSQL; an Expression
 * that cannot produce that facet returns a typed NULL.
 * 
 * <a id="FACET_FIELD_SUMMARY"/>
 * <table border="1" cellspacing="0" cellpadding="3" width="100%" class="overviewSummary">
 * <tr bgcolor="#CCCCCC">
 * <th colspan="2">
 * 	facet fields
 * </th></tr>
 * <tr>
 * <td><b>Integer</b></td><td><b>Description</b></td>
 * </tr><tr>
 * <td valign="top"><code>{@link Expression#FACET_URI}</code> </td>
 * <td>The URI field. </td>
 * </tr><tr>
 * <td valign="top"><code>{@link Expression#FACET_LEXICAL}</code> </td>
 * <td>The lexical field. </td>
 * </tr><tr>
 * <td valign="top"><code>{@link Expression#FACET_LANGUAGE}</code> </td>
 * <td>The language field. </td>
 * </tr><tr>
 * <td valign="top"><code>{@link Expression#FACET_DATATYPE_URI}</code> </td>
 * <td>The datatype field. </td>
 * </tr><tr>
 * <td valign="top"><code>{@link Expression#FACET_NUMBER}</code> </td>
 * <td>The number field. </td>
 * </tr><tr>
 * <td valign="top"><code>{@link Expression#FACET_BOOLEAN}</code> </td>
 * <td>The boolean field. </td>
 * </tr><tr>
 * <td valign="top"><code>{@link Expression#FACET_DATE_TIME}</code> </td>
 * <td>The datetime field. </td>
 * </tr><tr>
 * <td valign="top"><code>{@link Expression#FACET_STRING}</code> </td>
 * <td>The string field. </td>
 * </tr><tr>
 * <td valign="top"><code>{@link Expression#FACET_ID}</code> </td>
 * <td>The id field. </td>
 * </tr></table><p>
 * 
 */

public abstract class Expression{
	/**
	 * Each facet is a distinct bit, so getPossibleFacets can return several ORed together. Callers
	 * test a requested facet with (possible & facet) != facet and fall back to getNullSQL.
	 */
	public static final int FACET_URI			= 0x00000001;
	public static final int FACET_LEXICAL		= 0x00000002;
	public static final int FACET_LANGUAGE		= 0x00000004;
	public static final int FACET_DATATYPE_URI	= 0x00000008;
	public static final int FACET_NUMBER		= 0x00000010;
	public static final int FACET_BOOLEAN		= 0x00000020;
	public static final int FACET_DATE_TIME		= 0x00000040;
	public static final int FACET_STRING		= 0x00000080;
	public static final int FACET_ID			= 0x00000100;

	/**
	 * Return a boolean SQL expression for this Expression object.
	 * 
	 * @return a boolean SQL expression for this Expression object.
	 * @throws SORException
	 */
	public SQLExpression toSQL(AndPattern pattern) throws SORException{
		// Shortcut that always requests the boolean facet.
		return this.toSQL(pattern,Expression.FACET_BOOLEAN);
	}
	
	/**
	 * Return a SQL expression for this Expression object.
	 * 
	 * @return a SQL expression for this Expression object.
	 * @throws SORException
	 */
	abstract SQLExpression toSQL(AndPattern pattern, int facet) throws SORException;
	/**
	 * Return the possible facets of the SQL expression constructed
	 * for this Expression object.
	 * 
	 * @param pattern
	 * @return the possible facets of the SQL expression constructed
	 * for this Expression object.
	 * @throws SORException 
	 */
	public abstract int getPossibleFacets(AndPattern pattern) throws SORException;
	
	// Typed NULL matching the SQL type of the given facet
	protected SQLExpression getNullSQL(int facet){
		// Accepts exactly one facet bit; a combined mask such as FACET_URI | FACET_LEXICAL, or 0,
		// throws. Facets grouped in one case share the same null type, so the string-like facets
		// all get the same null.
		switch(facet){
		case Expression.FACET_URI:
		case Expression.FACET_LEXICAL:
		case Expression.FACET_LANGUAGE:
		case Expression.FACET_DATATYPE_URI:
		case Expression.FACET_STRING:
			return new SQLExpressionNull(2);
		case Expression.FACET_BOOLEAN:
			return new SQLExpressionNull(4);
		case Expression.FACET_NUMBER:
		case Expression.FACET_DATE_TIME:
		case Expression.FACET_ID:
			return new SQLExpressionNull(1);
		default:
			throw new SORRuntimeException("Invalid facet value: "+facet);
		}
	}
}
