/*
 * Holds a literal term for rules: lexical form, language tag and datatype name, plus an int type
 * stored in a field inherited from Term.
 */
package com.ibm.iodt.sor.rule;

public class LiteralTerm extends Term {
	public LiteralTerm(int type, String lexical, String lang, String datatype) {
		this.type = type;
		this.lexical = lexical;
		this.lang = lang;
		this.datatype = datatype;		
	}
	
	public String getLexical() {
		return lexical;
	}
	
	public void setLexical(String lexical) {
		this.lexical = lexical;
	}
	
	public String getLanguage() {
		return lang;
	}
	
	public void setLanguage(String lang) {
		this.lang = lang;
	}
	
	public String getDatatype() {
		return datatype;
	}
	
	public void setDatatype(String datatype) {
		this.datatype = datatype;
	}
	
	/**
	 * Compares lexical form, language and datatype null-safely through same; the type field is not
	 * compared.
	 */
	public boolean equals(Object obj) {
		if (obj == null || !(obj instanceof LiteralTerm))
			return false;
		
		LiteralTerm lf = (LiteralTerm) obj;
		return same(lf.getLexical(), this.lexical) && same(lf.getLanguage(), this.lang)
			&& same(lf.getDatatype(), this.datatype);
	}

	/**
	 * Hashing only the lexical form stays consistent with equals, since equal literals share it.
	 */
	public int hashCode() {
		return lexical == null ? 0 : lexical.hashCode();
	}
	
	/**
	 * Treats two nulls as equal, so a literal with no language tag matches another with none.
	 */
	private static boolean same(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}
	
	public String toString() {
		return new String(this.lexical + "::" + this.lang + "::" + this.datatype);
	}
	
	private String lexical;
	private String lang;
	private String datatype;
}
