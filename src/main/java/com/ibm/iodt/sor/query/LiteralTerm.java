package com.ibm.iodt.sor.query;

import com.ibm.iodt.sor.db.sql.SQLExpression;
import com.ibm.iodt.sor.db.sql.SQLExpressionConstant;
import com.ibm.iodt.sor.db.sql.SQLUtils;
import com.ibm.iodt.sor.utils.SORRuntimeException;

/**
 * A literal constant in a query, e.g. "abc", "abc"@en, "5"^^xsd:integer.<p>
 * 
 * The lexical and language facets are always available. The datatype facet is available for
 * typed literals only; the number, boolean and date-time facets only when the datatype is one
 * that the store keeps a typed value for and the lexical form parses, exactly as the store
 * fills lit_number, lit_boolean and lit_datetime. The string facet, like a variable's, is
 * available for xsd:string literals only.
 * 
 * @see com.ibm.iodt.sor.query.Expression
 */
public class LiteralTerm extends VarOrTerm {
	private static final String XSD = "http://www.w3.org/2001/XMLSchema#";

	private String lexical;
	private String lang;
	private String datatype;

	// parsed typed value: Double, Boolean or Long (packed date-time), null if there is none
	private Object value;
	// the facet of value (FACET_NUMBER, FACET_BOOLEAN or FACET_DATE_TIME), 0 if there is none
	private int valueFacet = 0;

	/**
	 * @param lexical the lexical form
	 * @param lang the language tag, "" (or null) for none
	 * @param datatype the datatype URI, null for a plain literal
	 */
	public LiteralTerm(String lexical, String lang, String datatype) {
		this.lexical = lexical;
		this.lang = (lang == null) ? "" : lang;
		this.datatype = datatype;
		if (datatype == null || !datatype.startsWith(XSD))
			return;
		try {
			if (datatype.equals(XSD + "boolean")) {
				value = SQLUtils.parseXSDBoolean(lexical);
				valueFacet = Expression.FACET_BOOLEAN;
			} else if (datatype.equals(XSD + "dateTime")) {
				value = SQLUtils.parseXSDDateTime(lexical);
				valueFacet = Expression.FACET_DATE_TIME;
			} else {
				// throws for a non-numeric datatype as well
				value = SQLUtils.parseXSDNumber(lexical, datatype);
				valueFacet = Expression.FACET_NUMBER;
			}
		} catch (IllegalArgumentException e) {
			// no typed value: only the lexical facets are offered
			value = null;
			valueFacet = 0;
		}
	}

	public String getLexical() {
		return lexical;
	}

	public String getLanguage() {
		return lang;
	}

	public String getDatatype() {
		return datatype;
	}

	@Override
	public SQLExpression toSQL(AndPattern pattern, int facet) {
		if ((getPossibleFacets(pattern) & facet) != facet)
			return getNullSQL(facet);
		switch (facet) {
		case Expression.FACET_LEXICAL:
		case Expression.FACET_STRING:
			return new SQLExpressionConstant(lexical);
		case Expression.FACET_LANGUAGE:
			return new SQLExpressionConstant(lang);
		case Expression.FACET_DATATYPE_URI:
			return new SQLExpressionConstant(datatype);
		case Expression.FACET_NUMBER:
			return new SQLExpressionConstant(((Double) value).doubleValue());
		case Expression.FACET_BOOLEAN:
			return new SQLExpressionConstant(((Boolean) value).booleanValue());
		case Expression.FACET_DATE_TIME:
			return new SQLExpressionConstant(((Long) value).longValue());
		default:
			throw new SORRuntimeException("Unsupported facet: " + facet);
		}
	}

	@Override
	public int getPossibleFacets(AndPattern pattern) {
		int facets = Expression.FACET_LEXICAL | Expression.FACET_LANGUAGE | valueFacet;
		if (datatype != null)
			facets |= Expression.FACET_DATATYPE_URI;
		if ((XSD + "string").equals(datatype))
			facets |= Expression.FACET_STRING;
		return facets;
	}

	/**
	 * The plain lexical form, without quotes, language tag or datatype.
	 */
	@Override
	public String toString() {
		return lexical;
	}
}
