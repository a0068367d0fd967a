/*
 * Parses one N-Triples line with one token of lookahead on top of ANTLR's LLk parser. line skips
 * optional leading whitespace and any number of blank or comment lines. It then either matches end
 * of input and returns null, or parses a triple with its line end and returns the subject,
 * predicate and object terms. Each rule decides on LA(1) and throws NoViableAltException for any
 * token it does not accept.
 */
package com.ibm.iodt.sor.nt;

import antlr.LLkParser;
import antlr.NoViableAltException;
import antlr.ParserSharedInputState;
import antlr.RecognitionException;
import antlr.Token;
import antlr.TokenBuffer;
import antlr.TokenStream;
import antlr.TokenStreamException;

public class NTParser extends LLkParser       implements NTParserTokenTypes
 {

/**
 * Lookahead defaults to one token, matching the single-token checks in every rule.
 */
public NTParser(NTLexer lexer) {
  this(lexer,1);
}

protected NTParser(TokenBuffer tokenBuf, int k) {
  super(tokenBuf,k);
  tokenNames = _tokenNames;
}

public NTParser(TokenBuffer tokenBuf) {
  this(tokenBuf,1);
}

protected NTParser(TokenStream lexer, int k) {
  super(lexer,k);
  tokenNames = _tokenNames;
}

public NTParser(TokenStream lexer) {
  this(lexer,1);
}

public NTParser(ParserSharedInputState state) {
  super(state,1);
  tokenNames = _tokenNames;
}

	public final Term[]  line() throws RecognitionException, TokenStreamException {
		Term[] node = null;
		
		
		// Leading whitespace is optional; the other listed tokens may start a line directly.
		switch ( LA(1)) {
		case WS:
		{
			match(WS);
			break;
		}
		case EOF:
		case CR:
		case LF:
		case COMMENT:
		case URIREF:
		case ANONNODE:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		{
		_loop3:
		do {
			// The range test works because CR, LF and COMMENT are numbered 5 to 7, exactly the
			// tokens that can start an empty line.
			if ((LA(1)>=CR && LA(1)<=COMMENT)) {
				emptyLine();
				// Whitespace is allowed again after each skipped empty line.
				switch ( LA(1)) {
				case WS:
				{
					match(WS);
					break;
				}
				case EOF:
				case CR:
				case LF:
				case COMMENT:
				case URIREF:
				case ANONNODE:
				{
					break;
				}
				default:
				{
					throw new NoViableAltException(LT(1), getFilename());
				}
				}
			}
			else {
				break _loop3;
			}
			
		} while (true);
		}
		{
		// At end of input node stays null. For example, a comment line followed by EOF yields
		// null.
		switch ( LA(1)) {
		case EOF:
		{
			match(EOF);
			break;
		}
		case URIREF:
		case ANONNODE:
		{
			node=nonEmptyLine();
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		return node;
	}
	
	public final void emptyLine() throws RecognitionException, TokenStreamException {
		
		
		switch ( LA(1)) {
		case CR:
		case LF:
		{
			break;
		}
		case COMMENT:
		{
			comment();
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		// A line end is an optional CR followed by a required LF, so both "\r\n" and "\n" are
		// accepted and a bare "\r" is rejected.
		switch ( LA(1)) {
		case CR:
		{
			match(CR);
			break;
		}
		case LF:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		match(LF);
	}
	
	public final Term[]  nonEmptyLine() throws RecognitionException, TokenStreamException {
		Term[] node = null;
		
		
		node=triple();
		switch ( LA(1)) {
		case CR:
		{
			match(CR);
			break;
		}
		case LF:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		match(LF);
		return node;
	}
	
	public final void comment() throws RecognitionException, TokenStreamException {
		
		
		match(COMMENT);
	}
	
	/**
	 * Whitespace is required between the three terms and optional before the final dot. The
	 * subject is a URI or blank node, the predicate only a URI, and the object may also be a
	 * literal.
	 */
	public final Term[]  triple() throws RecognitionException, TokenStreamException {
		Term[] node = null;
		
		Term s=null,p=null,o=null;
		
		s=subject();
		match(WS);
		p=predicate();
		match(WS);
		o=object();
		switch ( LA(1)) {
		case WS:
		{
			match(WS);
			break;
		}
		case DOT:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		match(DOT);
		
		node = new Term[] {s, p, o};
		
		return node;
	}
	
	public final Term  subject() throws RecognitionException, TokenStreamException {
		Term node = null;
		
		
		switch ( LA(1)) {
		case URIREF:
		{
			node=uriRef();
			break;
		}
		case ANONNODE:
		{
			node=anonNode();
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		return node;
	}
	
	public final Term  predicate() throws RecognitionException, TokenStreamException {
		Term node = null;
		
		
		node=uriRef();
		return node;
	}
	
	public final Term  object() throws RecognitionException, TokenStreamException {
		Term node = null;
		
		
		switch ( LA(1)) {
		case URIREF:
		{
			node=uriRef();
			break;
		}
		case ANONNODE:
		{
			node=anonNode();
			break;
		}
		case RDF_LITERAL:
		{
			node=literal();
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		return node;
	}
	
	public final URIReference  uriRef() throws RecognitionException, TokenStreamException {
		URIReference node = null;
		
		Token  i = null;
		
		i = LT(1);
		match(URIREF);
		
		node=new URIReference(i.getText());
		
		return node;
	}
	
	public final AnonymousNode  anonNode() throws RecognitionException, TokenStreamException {
		AnonymousNode node = null;
		
		Token  i = null;
		
		i = LT(1);
		match(ANONNODE);
		
		node=new AnonymousNode(i.getText());
		
		return node;
	}
	
	public final RDFLiteral  literal() throws RecognitionException, TokenStreamException {
		RDFLiteral node = null;
		
		Token  i = null;
		
		i = LT(1);
		match(RDF_LITERAL);
		
		// RDF_LITERAL tokens must be LiteralToken instances, or this cast throws
		// ClassCastException.
		LiteralToken tt = (LiteralToken)i;
		node=new RDFLiteral(tt.getLexical(),tt.getLanguage(),tt.getDatatype());
		
		return node;
	}
	
	
	/**
	 * The index equals the token type, for example "EOF" at 1 and "RDF_LITERAL" at 11, so messages
	 * can name tokens.
	 */
	public static final String[] _tokenNames = {
		"<0>",
		"EOF",
		"<2>",
		"NULL_TREE_LOOKAHEAD",
		"WS",
		"CR",
		"LF",
		"COMMENT",
		"DOT",
		"URIREF",
		"ANONNODE",
		"RDF_LITERAL",
		"A2Z",
		"A2ZN",
		"NAME",
		"HEX",
		"UCHAR",
		"ECHAR",
		"STRING_LITERAL",
		"LANGTAG"
	};
	
	}
