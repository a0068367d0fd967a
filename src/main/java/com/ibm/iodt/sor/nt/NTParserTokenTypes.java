package com.ibm.iodt.sor.nt;

/**
 * Token types of the N-Triples parser.
 */
public interface NTParserTokenTypes {
	/**
	 * These values index into NTParser._tokenNames. Renumbering one requires changing both files,
	 * and CR, LF and COMMENT must stay consecutive.
	 */
	int EOF = 1;
	int NULL_TREE_LOOKAHEAD = 3;
	/** [ #x9 | #x20]+ */
	int WS = 4;
	/** '\r' */
	int CR = 5;
	/** '\n' */
	int LF = 6;
	/** '#' (~[#x0A #x09 #x0D])* */
	int COMMENT = 7;
	/** '.' */
	int DOT = 8;
	/** '&lt;' absoluteURI '&gt;' */
	int URIREF = 9;
	/** '_:' (A2Z | '_')(A2ZN | '_')* */
	int ANONNODE = 10;
	/**
	 * The lexer emits this as a LiteralToken.
	 */
	int RDF_LITERAL = 11;
	/** [65..90] | [97..122] */
	int A2Z = 12;
	/** '-' | [48..57] | [65..90] | [97..122] */
	int A2ZN = 13;
	/** (A2Z)(A2ZN)* */
	int NAME = 14;
	/** [48..57] | [65..70] | [97..102] */
	int HEX = 15;
	int UCHAR = 16;
	/** '\\' ('t' | 'b' | 'n' | 'r' | 'f' | '"' | '\'' | '\\') */
	int ECHAR = 17;
	/** '"' (~[#x22 #x5C #xA #xD] | ECHAR | UCHAR )* '"' */
	int STRING_LITERAL = 18;
	int LANGTAG = 19;
}
