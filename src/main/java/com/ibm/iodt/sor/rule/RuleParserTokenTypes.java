/*
 * Integer token types for RuleParser, which implements this interface. Each value is also the
 * index of that token's name in RuleParser._tokenNames, and the parser's match calls and switches
 * compare against these numbers.
 */
package com.ibm.iodt.sor.rule;

public interface RuleParserTokenTypes {
	int EOF = 1;
	int NULL_TREE_LOOKAHEAD = 3;
	int COMMA = 4;
	int URI = 5;
	int ID = 6;
	int INDICATE = 7;
	int SEMICOLON = 8;
	int USERCLZ = 9;
	int LPAREN = 10;
	int RPAREN = 11;
	int ONTOCLZ = 12;
	int USERLIT = 13;
	int ONTOLIT = 14;
	int USERIND = 15;
	int ONTOIND = 16;
	int WS = 17;
	int ECHAR = 18;
	int HEX = 19;
	int UCHAR = 20;
	int A2Z = 21;
	int A2ZN = 22;
	int STRING1 = 23;
	int STRING2 = 24;
	int URITAG = 25;
	int INDICATETAG = 26;
	int USERCLZTAG = 27;
	int ONTOCLZTAG = 28;
	int USERINDTAG = 29;
	int ONTOINDTAG = 30;
	int USERLITTAG = 31;
	int ONTOLITTAG = 32;
	int IDTAG = 33;
}
