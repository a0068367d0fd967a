/*
 * Turns a token stream of rule text into Rule objects by recursive descent, looking one token
 * ahead. parse reads rules separated by COMMA. rule reads a URI-tagged id, one head tuple, the
 * INDICATE token, any number of body tuples and a closing SEMICOLON. parseTuple picks classTuple,
 * datatypePropertyTuple or objectPropertyTuple from the lookahead token type. Each of those builds
 * Terms from ID tokens, and literalTerm reads the value of a datatype property. An ID that starts
 * with "?" becomes a VariableTerm named by the rest of its text, so ?x becomes x.
 */
package com.ibm.iodt.sor.rule;

import antlr.LLkParser;
import antlr.NoViableAltException;
import antlr.ParserSharedInputState;
import antlr.RecognitionException;
import antlr.Token;
import antlr.TokenBuffer;
import antlr.TokenStream;
import antlr.TokenStreamException;
import antlr.collections.impl.BitSet;

import java.util.ArrayList;

/**
 * The token type constants come from RuleParserTokenTypes, and every match call and switch below
 * compares them against LA(1).
 */
public class RuleParser extends LLkParser
	implements RuleParserTokenTypes
{
	// If input is from a String then this is the stream lexer to which this
	// parser is attached
	//
	protected RuleLexer lexer;
	
	// Create a new parser that pulls tokens from a token buffer
	//
	protected RuleParser(TokenBuffer tokenBuf, int k) {
		// k is the number of lookahead tokens; each public constructor passes 1, which is all the
		// single-token switches below use.
		super(tokenBuf,k);
		// Setting the name table lets the base parser show token types by name when it reports
		// errors.
		tokenNames = _tokenNames;
	}
	
	public RuleParser(TokenBuffer tokenBuf) {
		this(tokenBuf,1);
	}
	
	public RuleParser(RuleLexer lexer) {
		this(lexer,1);
		// Only this constructor records the lexer; after any of the others the field stays null.
		this.lexer = lexer;
	}
	
	protected RuleParser(TokenStream lexer, int k) {
		super(lexer,k);
		tokenNames = _tokenNames;
	}
	
	public RuleParser(TokenStream lexer) {
		this(lexer,1);
	}
	
	public RuleParser(ParserSharedInputState state) {
		super(state,1);
		tokenNames = _tokenNames;
	}
	
	/**
	 * Always returns a new list. The ",", after a rule's ";" makes the loop read another rule, so
	 * "r1;,r2;" yields two rules. The loop stops at the first lookahead that is not COMMA and
	 * returns without matching EOF, so any later tokens stay in the stream. A syntax error in any
	 * rule is thrown, and no partial list is returned.
	 */
	public final ArrayList<Rule>  parse() throws RecognitionException, TokenStreamException {
		ArrayList<Rule> rules = null;
		
		Rule rule = null;
		
		
		
		   rules = new ArrayList<Rule>();
		   
		
		
		rule=rule();
		
		
		if (rule != null)
		       {
		          rules.add(rule);
		       }  
		    
		
		while ( LA(1)==COMMA ) {
			match(COMMA);
			
			
			rule = rule();
			
			
			if (rule != null)
			       {
			          rules.add(rule);
			       }  
			    
			
		}
		return rules;
	}
	
	/**
	 * Reads URI ID tuple INDICATE tuple* SEMICOLON. The ID after URI becomes the argument of the
	 * Rule constructor and the first tuple is set as the head. Body tuples are read for as long as
	 * the lookahead is in _tokenSet_0.
	 */
	public final Rule  rule() throws RecognitionException, TokenStreamException {
		Rule rule = null;;
		
		Token  u = null;
		
		Tuple head = null;
		Tuple body = null;;
		
		
		   rule = null;
		
		
		match(URI);
		
		
		// LT(1) is read before match(ID) because match consumes the token; reading it afterwards
		// would give the next token.
		u = LT(1);
		match(ID);
		
		
		rule = new Rule(u.getText());
		
		
		head=parseTuple();
		
		
		rule.setHead(head);
		
		
		match(INDICATE);
		
		
		// Zero body tuples are accepted: if the token after INDICATE is not in _tokenSet_0, the
		// loop is skipped and SEMICOLON must come next.
		while (_tokenSet_0.member(LA(1)))
		      {
		          body = parseTuple();
		          
		          
		          
		          // setBody is called once for each body tuple, in input order, so three body
		          // tuples mean three calls.
		          rule.setBody(body);
		          
		      }
		        
		      
		match(SEMICOLON);
		return rule;
	}
	
	/**
	 * Looks only at the current token. The user and onto variants of each tuple kind go to the
	 * same method, which switches on that token again to set the user flag. Any other token raises
	 * NoViableAltException, naming that token and the input's file name.
	 */
	public final Tuple  parseTuple() throws RecognitionException, TokenStreamException {
		Tuple tuple = null;;
		
		
		switch ( LA(1)) {
		case USERCLZ:
		case ONTOCLZ:
		{
			
			tuple = classTuple();
			
			break;
		}
		case USERLIT:
		case ONTOLIT:
		{
			
			tuple = datatypePropertyTuple();
			
			break;
		}
		case USERIND:
		case ONTOIND:
		{
			
			tuple = objectPropertyTuple();
			
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		return tuple;
	}
	
	/**
	 * Reads TAG ID ( ID ): the first ID is the class name and the ID in parentheses is the member.
	 */
	public final Tuple  classTuple() throws RecognitionException, TokenStreamException {
		Tuple tuple = null;;
		
		Token  u1 = null;
		Token  i1 = null;
		Token  u2 = null;
		Token  i2 = null;
		Term t = null;
		
		String c = null;;
		
		switch ( LA(1)) {
		case USERCLZ:
		{
			
			match(USERCLZ);
			
			
			u1 = LT(1);
			match(ID);
			
			
			c = u1.getText();
			
			
			match(LPAREN);
			
			
			i1 = LT(1);
			match(ID);
			
			
			// ?x yields a VariableTerm with expression x; any other text, such as a full URI,
			// becomes an IndividualTerm kept as written.
			if (i1.getText().startsWith("?")) {
			                t = new VariableTerm(Term.VARIABLE, 
			                        i1.getText().substring(1)); 
			            } else {
			                t = new IndividualTerm(Term.INDIVIDUAL,
			                        i1.getText());
			            }	            
			
			
			match(RPAREN);
			
			
			// true marks the tuple as user-defined; the ONTOCLZ branch below builds the same shape
			// with false.
			tuple = new ClassTuple(t, c, true);
			
			break;
		}
		case ONTOCLZ:
		{
			
			match(ONTOCLZ);
			
			
			u2 = LT(1);
			match(ID);
			
			
			c = u2.getText();
			
			
			match(LPAREN);
			
			
			i2 = LT(1);
			match(ID);
			
			
			if (i2.getText().startsWith("?")) {
			                t = new VariableTerm(Term.VARIABLE,
			                        i2.getText().substring(1)); 
			            } else {
			                t = new IndividualTerm(Term.INDIVIDUAL,
			                        i2.getText());
			            }	            
			
			
			match(RPAREN);
			
			
			tuple = new ClassTuple(t, c, false);
			
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		return tuple;
	}
	
	/**
	 * Reads TAG ID ( ID , ID ) and builds subject and object by the same prefix test, so either
	 * side may be a variable or an individual; p(a,?x) gives individual a as subject and variable
	 * x as object.
	 */
	public final Tuple  objectPropertyTuple() throws RecognitionException, TokenStreamException {
		Tuple tuple = null;;
		
		Token  p1 = null;
		Token  s1 = null;
		Token  o1 = null;
		Token  p2 = null;
		Token  s2 = null;
		Token  o2 = null;
		Term s = null;;
		Term o = null;;
		
		String p = null;;
		
		switch ( LA(1)) {
		case USERIND:
		{
			
			match(USERIND);
			
			
			p1 = LT(1);
			match(ID);
			
			
			p = p1.getText();
			
			
			match(LPAREN);
			
			
			s1 = LT(1);
			match(ID);
			
			
			if (s1.getText().startsWith("?")) {
			                s = new VariableTerm(Term.VARIABLE,
			                        s1.getText().substring(1)); 
			            } else {
			                s = new IndividualTerm(Term.INDIVIDUAL,
			                        s1.getText());
			            }
			
			
			match(COMMA);
			
			
			o1 = LT(1);
			match(ID);
			
			
			if (o1.getText().startsWith("?")) {
			                o = new VariableTerm(Term.VARIABLE,
			                        o1.getText().substring(1)); 
			            } else {
			                o = new IndividualTerm(Term.INDIVIDUAL,
			                        o1.getText());
			            }
			
			
			match(RPAREN);
			
			
			tuple = new ObjectPropertyTuple(s, o, p, true);
			
			break;
		}
		case ONTOIND:
		{
			
			match(ONTOIND);
			
			
			p2 = LT(1);
			match(ID);
			
			
			p = p2.getText();
			
			
			match(LPAREN);
			
			
			s2 = LT(1);
			match(ID);
			
			
			if (s2.getText().startsWith("?")) {
			                s = new VariableTerm(Term.VARIABLE,
			                        s2.getText().substring(1));
			            } else {
			                s = new IndividualTerm(Term.INDIVIDUAL,
			                        s2.getText());
			            }
			
			
			match(COMMA);
			
			
			o2 = LT(1);
			match(ID);
			
			
			if (o2.getText().startsWith("?")) {
			                o = new VariableTerm(Term.VARIABLE,
			                        o2.getText().substring(1)); 
			            } else {
			                o = new IndividualTerm(Term.INDIVIDUAL,
			                        o2.getText());
			            }
			
			
			match(RPAREN);
			
			
			tuple = new ObjectPropertyTuple(s, o, p, false);
			
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		return tuple;
	}
	
	/**
	 * Has the same shape as objectPropertyTuple, but literalTerm parses the value after the comma,
	 * so that value is a variable or a lexical::lang::datatype literal, never an individual.
	 */
	public final Tuple  datatypePropertyTuple() throws RecognitionException, TokenStreamException {
		Tuple tuple = null;
		
		Token  p1 = null;
		Token  s1 = null;
		Token  p2 = null;
		Token  s2 = null;
		Term s = null;;
		Term o = null;;
		
		String p = null;;
		
		switch ( LA(1)) {
		case USERLIT:
		{
			
			match(USERLIT);
			
			
			p1 = LT(1);
			match(ID);
			
			
			p = p1.getText();
			
			
			match(LPAREN);
			
			
			s1 = LT(1);
			match(ID);
			
			
			if (s1.getText().startsWith("?")){
			                s = new VariableTerm(Term.VARIABLE,
			                        s1.getText().substring(1)); 
			            } else {
			                s = new IndividualTerm(Term.INDIVIDUAL,
			                        s1.getText());
			            }
			
			
			match(COMMA);
			
			
			o = literalTerm();
			
			
			match(RPAREN);
			
			
			tuple = new DatatypePropertyTuple(s, o, p, true);
			
			break;
		}
		case ONTOLIT:
		{
			
			match(ONTOLIT);
			
			
			p2 = LT(1);
			match(ID);
			
			
			p = p2.getText();
			
			
			match(LPAREN);
			
			
			s2 = LT(1);
			match(ID);
			
			
			if (s2.getText().startsWith("?")) {
			                s = new VariableTerm(Term.VARIABLE,
			                        s2.getText().substring(1)); 
			            } else {
			                s = new IndividualTerm(Term.INDIVIDUAL,
			                        s2.getText());
			            }
			
			
			match(COMMA);
			
			
			o = literalTerm();
			
			
			match(RPAREN);
			
			
			tuple = new DatatypePropertyTuple(s, o, p, false);
			
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		return tuple;
	}
	
	/**
	 * A "?" prefix gives a variable. Otherwise the text is split on "::" and the first three
	 * pieces become lexical form, language and datatype, so 32::en::T gives 32, en and T. Text
	 * with fewer than two separators leaves the array short, and s[1] or s[2] throws
	 * ArrayIndexOutOfBoundsException. Any pieces after the third are dropped.
	 */
	public final Term  literalTerm() throws RecognitionException, TokenStreamException {
		Term term = null;
		
		Token  lit = null;
		
		String[] s = null;
		
		lit = LT(1);
		match(ID);
		
		
		if (lit.getText().startsWith("?")){
		                    term = new VariableTerm(Term.VARIABLE,
		                            lit.getText().substring(1)); 
		                } else {
		                    s = lit.getText().split("::");
		                    term = new LiteralTerm(Term.LITERAL,
		                            s[0], s[1], s[2]);
		                }
		return term;
	}
	
	
	/**
	 * Indexed by token type: position n holds the name of the constant whose value is n in
	 * RuleParserTokenTypes, so index 4 is COMMA; no constant has the value 0 or 2.
	 */
	public static final String[] _tokenNames = {
		"<0>",
		"EOF",
		"<2>",
		"NULL_TREE_LOOKAHEAD",
		"COMMA",
		"URI",
		"ID",
		"INDICATE",
		"SEMICOLON",
		"USERCLZ",
		"LPAREN",
		"RPAREN",
		"ONTOCLZ",
		"USERLIT",
		"ONTOLIT",
		"USERIND",
		"ONTOIND",
		"WS",
		"ECHAR",
		"HEX",
		"UCHAR",
		"A2Z",
		"A2ZN",
		"STRING1",
		"STRING2",
		"URITAG",
		"INDICATETAG",
		"USERCLZTAG",
		"ONTOCLZTAG",
		"USERINDTAG",
		"ONTOINDTAG",
		"USERLITTAG",
		"ONTOLITTAG",
		"IDTAG"
	};
	
	/**
	 * Each long holds 64 membership bits, and bit n set means token type n is in the set that
	 * rule() tests to decide whether another body tuple follows.
	 */
	private static final long[] mk_tokenSet_0() {
		long[] data = { 127488L, 0L};
		return data;
	}
	public static final BitSet _tokenSet_0 = new BitSet(mk_tokenSet_0());
	
}
