/*
 * Literal term of an N-Triples statement that holds a lexical form, a language tag and a datatype
 * URI, and renders them in N-Triples form.
 */
package com.ibm.iodt.sor.nt;

import com.ibm.iodt.sor.db.sql.SQLUtils;

public class RDFLiteral extends Term {
	protected String lexical;
	protected String language;
	protected String datatype;

	public RDFLiteral(String lexical, String language, String datatype) {
		this.lexical = lexical;
		this.language = language;
		this.datatype = datatype;
	}

	/**
	 * Returns the lexical.
	 */
	public String getLexical() {
		return lexical;
	}

	/**
	 * Returns the language.
	 */
	public String getLanguage() {
		return language;
	}

	/**
	 * Returns the datatype.
	 */
	public String getDatatype() {
		return datatype;
	}

	@Override
	public String toString() {
		// The language suffix appears only for a non-empty language, and the datatype suffix only
		// when it is non-null. For example, lexical abc with language en and no datatype renders
		// as the quoted abc followed by @en.
		return SQLUtils.getDoubleQuotedString(lexical)
				+ (language.equals("") ? "" : "@" + language)
				+ (datatype == null ? "" : "^^<" + datatype + ">");
	}

}
