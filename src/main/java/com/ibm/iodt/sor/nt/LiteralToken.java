package com.ibm.iodt.sor.nt;

import antlr.Token;

/**
 * Token for an RDF literal. It carries the lexical form, language and datatype separately so the
 * parser need not split the text again.
 */
public class LiteralToken extends Token {
    protected String lexical;
    protected String language;
    protected String datatype;

    /**
     * Simple constructor
     * @param t type
     * @param txt value
     */
    public LiteralToken(int t, String txt, String lexical, String language, String datatype) {
        // txt is the whole token text; the other arguments are its parts.
        super(t,txt);
        this.lexical = lexical;
        this.language = language;
        this.datatype = datatype;
    }
    
	/** 
	 * Returns the datatype.
	 */
	public String getDatatype() { return datatype; }
	/** 
	 * Returns the language.
	 */
	public String getLanguage() { return language; }
	/** 
	 * Returns the lexical.
	 */
	public String getLexical() { return lexical; }


}
