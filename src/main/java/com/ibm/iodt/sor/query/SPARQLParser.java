/*
 * Parses a SPARQL-style query from an ANTLR token stream into a Query object that holds result
 * variables, dataset graphs, a nested pattern tree, and grouping and ordering keys. query() is the
 * entry point. For the WHERE body it descends through groupGraphPattern, graphPattern,
 * filteredBasicGraphPattern and the triple rules, building AndPattern, OrPattern, TriplePattern
 * and GraphGraphPattern nodes. For FILTER expressions it descends from orExpr down to primary.
 * Every rule picks its branch from one token of lookahead and throws NoViableAltException when
 * that token fits no branch. While reading BASE and PREFIX declarations the parser also changes
 * the lexer's settings through lexerRef, so lexer and parser state must stay in step.
 */
package com.ibm.iodt.sor.query;

import antlr.LLkParser;
import antlr.NoViableAltException;
import antlr.ParserSharedInputState;
import antlr.RecognitionException;
import antlr.Token;
import antlr.TokenBuffer;
import antlr.TokenStream;
import antlr.TokenStreamException;
import com.ibm.iodt.sor.nt.LiteralToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SPARQLParser extends LLkParser       implements SPARQLParserTokenTypes
 {


  /**
   * One manager per parser; var() resolves every variable token through it, so the same name in
   * SELECT, patterns, GROUP BY and ORDER BY goes through the same getVariable lookup.
   */
  protected VariableManager varManager = new VariableManager();

  /**
   * Maps prefix text to IRI text. Each constructor seeds it with xsd, rdf, rdfs and owl, and
   * prefixDecl adds to it or overwrites entries.
   */
  protected Map nsPrefixMap = new HashMap();

  /**
   * Only the SPARQLLexer constructor sets this; baseDecl and prefixDecl call methods on it, so
   * queries with BASE or PREFIX need a parser built that way.
   */
  protected SPARQLLexer lexerRef;


/**
 * Seeds the default prefixes and installs the token name table that the ANTLR parser uses when
 * naming tokens.
 */
protected SPARQLParser(TokenBuffer tokenBuf, int k) {
  super(tokenBuf,k);
  nsPrefixMap.put("xsd", "http://www.w3.org/2001/XMLSchema#");
  nsPrefixMap.put("rdf", "http://www.w3.org/1999/02/22-rdf-syntax-ns#");
  nsPrefixMap.put("rdfs", "http://www.w3.org/2000/01/rdf-schema#");
  nsPrefixMap.put("owl", "http://www.w3.org/2002/07/owl#");
  tokenNames = _tokenNames;
}

/**
 * Uses one token of lookahead, which is what every LA(1) decision below relies on.
 */
public SPARQLParser(TokenBuffer tokenBuf) {
  this(tokenBuf,1);
}

protected SPARQLParser(TokenStream lexer, int k) {
  super(lexer,k);
  nsPrefixMap.put("xsd", "http://www.w3.org/2001/XMLSchema#");
  nsPrefixMap.put("rdf", "http://www.w3.org/1999/02/22-rdf-syntax-ns#");
  nsPrefixMap.put("rdfs", "http://www.w3.org/2000/01/rdf-schema#");
  nsPrefixMap.put("owl", "http://www.w3.org/2002/07/owl#");
  tokenNames = _tokenNames;
}

public SPARQLParser(TokenStream lexer) {
  this(lexer,1);
}

/**
 * Same seeding as the other constructors, with lookahead fixed at 1, for a parser that shares
 * input state.
 */
public SPARQLParser(ParserSharedInputState state) {
  super(state,1);
  nsPrefixMap.put("xsd", "http://www.w3.org/2001/XMLSchema#");
  nsPrefixMap.put("rdf", "http://www.w3.org/1999/02/22-rdf-syntax-ns#");
  nsPrefixMap.put("rdfs", "http://www.w3.org/2000/01/rdf-schema#");
  nsPrefixMap.put("owl", "http://www.w3.org/2002/07/owl#");
  tokenNames = _tokenNames;
}

public SPARQLParser( SPARQLLexer lexer ) {
  this(lexer, 1);
  // Runs after this(...), so the map handed to the lexer already holds the four default prefixes.
  lexer.setNsPrefixMap(nsPrefixMap);
  lexerRef = (SPARQLLexer) lexer;
}

	/**
	 * Reads the whole query in a fixed order: optional BASE, any number of PREFIX,
	 * SELECT/ASK/CONSTRUCT, FROM clauses, optional WHERE, the braced pattern, optional GROUP BY,
	 * optional ORDER BY, then end of input. For example, "SELECT ?x WHERE { ?x ?p ?o } ORDER BY
	 * DESC(?x)" yields type 1501, result ?x, the pattern tree, and one order entry for ?x with
	 * ascending false.
	 */
	public final Query  query() throws RecognitionException, TokenStreamException {
		Query value;
		
		Token  i = null;
		Token  u = null;
		value = new Query();
		Pattern p = null;
		Variable v = null;
		int functionType = 0;
		
		
		{
		// BASE is optional but may only come first; the empty branch lists the tokens allowed when
		// it is absent, and anything else fails at once.
		switch ( LA(1)) {
		case BASE:
		{
			baseDecl();
			break;
		}
		case SELECT:
		case ASK:
		case CONSTRUCT:
		case PREFIX:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		{
		// Zero or more PREFIX declarations, read until the next token is not PREFIX.
		_loop3:
		do {
			if ((LA(1)==PREFIX)) {
				prefixDecl();
			}
			else {
				break _loop3;
			}
			
		} while (true);
		}
		{
		switch ( LA(1)) {
		case SELECT:
		{
			match(SELECT);
			// select query
			value.setType(1501);
			{
			// DISTINCT is optional; the empty branch lists the tokens that may begin the
			// projection.
			switch ( LA(1)) {
			case DISTINCT:
			{
				match(DISTINCT);
				value.setDistinct(true);
				break;
			}
			case COUNT:
			case MIN:
			case MAX:
			case VAR:
			case STAR:
			{
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			{
			// The projection is either a list of one or more items or a single STAR. STAR adds no
			// result variable.
			switch ( LA(1)) {
			case COUNT:
			case MIN:
			case MAX:
			case VAR:
			{
				{
				// _cnt10 counts items read; the default branch leaves the loop only once at least
				// one item has been read.
				int _cnt10=0;
				_loop9:
				do {
					switch ( LA(1)) {
					case COUNT:
					case MIN:
					case MAX:
					{
						// The aggregate keyword selects functionType (COUNT 2501, MIN 2502, MAX
						// 2503), then exactly one parenthesized variable follows; MAX(?age) adds
						// ?age with 2503.
						switch ( LA(1)) {
						case COUNT:
						{
							match(COUNT);
							functionType = 2501;
							break;
						}
						case MIN:
						{
							match(MIN);
							functionType = 2502;
							break;
						}
						case MAX:
						{
							match(MAX);
							functionType = 2503;
							break;
						}
						default:
						{
							throw new NoViableAltException(LT(1), getFilename());
						}
						}
						match(LPAREN);
						v=var();
						match(RPAREN);
						value.addResultVariable(v, functionType);
						break;
					}
					case VAR:
					{
						// A bare variable goes through the one-argument addResultVariable, with no
						// function type.
						v=var();
						value.addResultVariable(v);
						break;
					}
					default:
					{
						if ( _cnt10>=1 ) { break _loop9; } else {throw new NoViableAltException(LT(1), getFilename());}
					}
					}
					_cnt10++;
				} while (true);
				}
				break;
			}
			case STAR:
			{
				match(STAR);
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			break;
		}
		case ASK:
		{
			// ASK reads no projection and goes straight on to the FROM and WHERE steps.
			match(ASK);
			// ask query
			value.setType(1502);
			break;
		}
		case CONSTRUCT:
		{
			// CONSTRUCT likewise reads nothing more before the FROM and WHERE steps.
			match(CONSTRUCT);
			// construct query
			value.setType(1503);
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		{
		// Each FROM adds the IRI token text either as a default graph or, after NAMED, as a named
		// graph; any number are allowed, including none.
		_loop12:
		do {
			if ((LA(1)==FROM)) {
				match(FROM);
				{
				switch ( LA(1)) {
				case Q_IRI_REF:
				{
					i = LT(1);
					match(Q_IRI_REF);
					value.addDefaultGraph(i.getText());
					break;
				}
				case NAMED:
				{
					match(NAMED);
					u = LT(1);
					match(Q_IRI_REF);
					value.addNamedGraph(u.getText());
					break;
				}
				default:
				{
					throw new NoViableAltException(LT(1), getFilename());
				}
				}
				}
			}
			else {
				break _loop12;
			}
			
		} while (true);
		}
		{
		// The WHERE keyword is optional; an opening brace is accepted directly.
		switch ( LA(1)) {
		case WHERE:
		{
			match(WHERE);
			break;
		}
		case LBRACE:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		// The braced pattern is required for every query type.
		p=groupGraphPattern();
		value.setPattern(p);
		{
		// GROUP BY needs one or more variables, enforced by _cnt21. Without it, only ORDER or end
		// of input may follow the pattern.
		switch ( LA(1)) {
		case GROUP:
		{
			match(GROUP);
			match(BY);
			{
			int _cnt21=0;
			_loop20:
			do {
				if ((LA(1)==VAR)) {
					v=var();
					value.addGroupByVar(v);
				}
				else {
					if ( _cnt21>=1 ) { break _loop20; } else {throw new NoViableAltException(LT(1), getFilename());}
				}
				
				_cnt21++;
			} while (true);
			}
			break;
		}
		case EOF:
		case ORDER:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		{
		// ORDER BY items may be ASC(?v), DESC(?v) or a bare ?v; a bare variable counts as
		// ascending. "ORDER BY ?a DESC(?b)" adds (?a, true) then (?b, false).
		switch ( LA(1)) {
		case ORDER:
		{
			match(ORDER);
			match(BY);
			{
			int _cnt26=0;
			_loop25:
			do {
				switch ( LA(1)) {
				case ASC:
				{
					match(ASC);
					match(LPAREN);
					v=var();
					match(RPAREN);
					value.addOrderByVar(v, true);
					break;
				}
				case DESC:
				{
					match(DESC);
					match(LPAREN);
					v=var();
					match(RPAREN);
					value.addOrderByVar(v, false);
					break;
				}
				case VAR:
				{
					v=var();
					value.addOrderByVar(v, true);
					break;
				}
				default:
				{
					if ( _cnt26>=1 ) { break _loop25; } else {throw new NoViableAltException(LT(1), getFilename());}
				}
				}
				_cnt26++;
			} while (true);
			}
			break;
		}
		case EOF:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		// Any token left over after the last clause is rejected here.
		match(Token.EOF_TYPE);
		return value;
	}
	
	/**
	 * Replaces the lexer's base IRI resolver with one built from the BASE IRI text. query() calls
	 * this before any PREFIX, so the resolver applies to tokens the lexer produces after this
	 * call.
	 */
	public final void baseDecl() throws RecognitionException, TokenStreamException {
		
		
		Token  i = null;
		
		match(BASE);
		i = LT(1);
		match(Q_IRI_REF);
		lexerRef.setBaseIRIResolver(new BaseIRIResolver(i.getText()));
	}
	
	/**
	 * Reads "PREFIX name <iri>" and records name to IRI in nsPrefixMap. A repeated prefix, or one
	 * of the four seeded ones, is overwritten by the later declaration.
	 */
	public final void prefixDecl() throws RecognitionException, TokenStreamException {
		
		
		Token  i = null;
		Token  j = null;
		
		match(PREFIX);
		// Order matters: namespace extension is off while the prefix name token is read and is
		// switched back on before the IRI token.
		lexerRef.setDoNamespaceExtension(false);
		i = LT(1);
		match(QNAME_NS);
		lexerRef.setDoNamespaceExtension(true);
		j = LT(1);
		match(Q_IRI_REF);
		nsPrefixMap.put(i.getText(), j.getText());
	}
	
	/**
	 * Returns whatever the shared manager gives for the variable token text.
	 */
	public final Variable  var() throws RecognitionException, TokenStreamException {
		Variable value = null;
		
		Token  i = null;
		
		i = LT(1);
		match(VAR);
		value = varManager.getVariable(i.getText());
		return value;
	}
	
	/**
	 * Braces around graphPattern; the result is always an AndPattern.
	 */
	public final AndPattern  groupGraphPattern() throws RecognitionException, TokenStreamException {
		AndPattern value = null;
		
		
		match(LBRACE);
		value = graphPattern();
		match(RBRACE);
		return value;
	}
	
	/**
	 * Starts with a filtered basic block, then repeats: a non-triple pattern, an optional dot,
	 * another filtered block. "{ ?s ?p ?o OPTIONAL { ?s ?q ?r } }" gives And[And[triple], optional
	 * And, And[]]; the last block is empty because a closing brace follows.
	 */
	public final AndPattern  graphPattern() throws RecognitionException, TokenStreamException {
		AndPattern value = null;
		
		AndPattern and = new AndPattern();
		Pattern p = null;
		
		
		p = filteredBasicGraphPattern();
		and.addPattern(p);
		{
		_loop32:
		do {
			if ((LA(1)==LBRACE||LA(1)==GRAPH||LA(1)==OPTIONAL)) {
				p = graphPatternNotTriples();
				and.addPattern(p);
				{
				// A dot after a non-triple pattern is optional; these are the tokens allowed when
				// it is absent.
				switch ( LA(1)) {
				case DOT:
				{
					match(DOT);
					break;
				}
				case RBRACE:
				case Q_IRI_REF:
				case OPTIONAL:
				case GRAPH:
				case FILTER:
				case RDF_LITERAL:
				case INTEGER:
				case FLOATING_POINT:
				case VAR:
				case LBRACE:
				{
					break;
				}
				default:
				{
					throw new NoViableAltException(LT(1), getFilename());
				}
				}
				}
				p = filteredBasicGraphPattern();
				and.addPattern(p);
			}
			else {
				break _loop32;
			}
			
		} while (true);
		}
		value = and;
		return value;
	}
	
	/**
	 * Builds one AndPattern in which triple blocks become patterns and FILTER expressions become
	 * conditions, in any interleaving. The result is an empty AndPattern when the block holds
	 * neither.
	 */
	public final Pattern  filteredBasicGraphPattern() throws RecognitionException, TokenStreamException {
		Pattern value = null;
		
		AndPattern and = new AndPattern();
		Pattern p = null;
		Expression e = null;
		
		
		{
		switch ( LA(1)) {
		case Q_IRI_REF:
		case RDF_LITERAL:
		case INTEGER:
		case FLOATING_POINT:
		case VAR:
		{
			p = blockOfTriples();
			and.addPattern(p);
			break;
		}
		case RBRACE:
		case OPTIONAL:
		case GRAPH:
		case FILTER:
		case LBRACE:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		{
		_loop37:
		do {
			if ((LA(1)==FILTER)) {
				e = constraint();
				and.addCondition(e);
				{
				// The dot after a FILTER is optional and is skipped when present.
				switch ( LA(1)) {
				case DOT:
				{
					match(DOT);
					break;
				}
				case RBRACE:
				case Q_IRI_REF:
				case OPTIONAL:
				case GRAPH:
				case FILTER:
				case RDF_LITERAL:
				case INTEGER:
				case FLOATING_POINT:
				case VAR:
				case LBRACE:
				{
					break;
				}
				default:
				{
					throw new NoViableAltException(LT(1), getFilename());
				}
				}
				}
				{
				// Triples may follow each FILTER, so "FILTER(...) ?s ?p ?o" keeps both in the same
				// AndPattern.
				switch ( LA(1)) {
				case Q_IRI_REF:
				case RDF_LITERAL:
				case INTEGER:
				case FLOATING_POINT:
				case VAR:
				{
					p = blockOfTriples();
					and.addPattern(p);
					break;
				}
				case RBRACE:
				case OPTIONAL:
				case GRAPH:
				case FILTER:
				case LBRACE:
				{
					break;
				}
				default:
				{
					throw new NoViableAltException(LT(1), getFilename());
				}
				}
				}
			}
			else {
				break _loop37;
			}
			
		} while (true);
		}
		value = and;
		return value;
	}
	
	/**
	 * Chooses among a braced group or union, OPTIONAL and GRAPH from the next token alone.
	 */
	public final Pattern  graphPatternNotTriples() throws RecognitionException, TokenStreamException {
		Pattern value = null;
		
		
		switch ( LA(1)) {
		case LBRACE:
		{
			value=groupOrUnionGraphPattern();
			break;
		}
		case OPTIONAL:
		{
			value=optionalGraphPattern();
			break;
		}
		case GRAPH:
		{
			value=graphGraphPattern();
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		return value;
	}
	
	/**
	 * Reads triples separated by dots. DOT is in the follow set, so a trailing dot and repeated
	 * dots such as "?s ?p ?o . ." are accepted.
	 */
	public final Pattern  blockOfTriples() throws RecognitionException, TokenStreamException {
		Pattern value = null;
		
		AndPattern and = new AndPattern();
		Pattern p = null;
		
		
		p = singleTriple();
		and.addPattern(p);
		{
		_loop41:
		do {
			if ((LA(1)==DOT)) {
				match(DOT);
				{
				switch ( LA(1)) {
				case Q_IRI_REF:
				case RDF_LITERAL:
				case INTEGER:
				case FLOATING_POINT:
				case VAR:
				{
					p = singleTriple();
					and.addPattern(p);
					break;
				}
				case RBRACE:
				case OPTIONAL:
				case GRAPH:
				case DOT:
				case FILTER:
				case LBRACE:
				{
					break;
				}
				default:
				{
					throw new NoViableAltException(LT(1), getFilename());
				}
				}
				}
			}
			else {
				break _loop41;
			}
			
		} while (true);
		}
		value = and;
		return value;
	}
	
	/**
	 * FILTER takes either a parenthesized expression or a built-in call without extra parentheses;
	 * "FILTER bound(?x)" yields a FunctionBound directly.
	 */
	public final Expression  constraint() throws RecognitionException, TokenStreamException {
		Expression value = null;
		
		
		match(FILTER);
		{
		switch ( LA(1)) {
		case LPAREN:
		{
			match(LPAREN);
			value=orExpr();
			match(RPAREN);
			break;
		}
		case BOUND:
		case ISIRI:
		case ISURI:
		case ISLITERAL:
		case STR:
		case LANG:
		case DATATYPE:
		case REGEX:
		{
			value=builtInCall();
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		return value;
	}
	
	/**
	 * Marks the group's AndPattern as optional through setOptional on the returned pattern object.
	 */
	public final Pattern  optionalGraphPattern() throws RecognitionException, TokenStreamException {
		Pattern value = null;
		
		
		match(OPTIONAL);
		value=groupGraphPattern();
		value.setOptional(true);
		return value;
	}
	
	/**
	 * Reads one or more groups joined by UNION. A single group is unwrapped, so "{A}" returns A's
	 * AndPattern and "{A} UNION {B}" returns an OrPattern with two entries.
	 */
	public final Pattern  groupOrUnionGraphPattern() throws RecognitionException, TokenStreamException {
		Pattern value = null;
		
		OrPattern or = new OrPattern();
		Pattern p = null;
		
		p=groupGraphPattern();
		or.addPattern(p);
		{
		_loop53:
		do {
			if ((LA(1)==UNION)) {
				match(UNION);
				p=groupGraphPattern();
				or.addPattern(p);
			}
			else {
				break _loop53;
			}
			
		} while (true);
		}
		if (or.getPatternList().size() == 1)
		value = (Pattern) or.getPatternList().get(0);
		else
		value = or;
		
		return value;
	}
	
	/**
	 * The graph term is a variable, a UriTerm from KEYWORD_OR_QNAME text, or a UriTerm from an
	 * IRI; then the braced pattern follows. Both fields are set directly on the result.
	 */
	public final Pattern  graphGraphPattern() throws RecognitionException, TokenStreamException {
		Pattern value = null;
		
		
		Token  i = null;
		Token  q = null;
		Variable v = null;
		AndPattern graphPattern = null;
		GraphGraphPattern result = new GraphGraphPattern();
		
		
		match(GRAPH);
		{
		switch ( LA(1)) {
		case VAR:
		{
			v=var();
			result.graphTerm = v;
			break;
		}
		case KEYWORD_OR_QNAME:
		{
			i = LT(1);
			match(KEYWORD_OR_QNAME);
			result.graphTerm = new UriTerm(i.getText());
			break;
		}
		case Q_IRI_REF:
		{
			q = LT(1);
			match(Q_IRI_REF);
			result.graphTerm = new UriTerm(q.getText());
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		graphPattern = groupGraphPattern();
		result.graphPattern = graphPattern;
		value = result;
		return value;
	}
	
	/**
	 * Each operand is an andExpr, so AND binds tighter than OR. The first operand is tagged 0 and
	 * each later one 1002, and a lone operand is returned unwrapped. "?a = 1 || ?b && ?c" gives
	 * Cond[(0, ?a=1), (1002, Cond[(0, ?b), (1001, ?c)])].
	 */
	public final Expression  orExpr() throws RecognitionException, TokenStreamException {
		Expression value = null;
		
		
		ConditionalExpression e = new ConditionalExpression();
		Expression s1;
		
		s1=andExpr();
		e.addExpression(0, s1);
		{
		_loop103:
		do {
			if ((LA(1)==OR)) {
				match(OR);
				s1=andExpr();
				// logical or
				e.addExpression(1002, s1);
			}
			else {
				break _loop103;
			}
			
		} while (true);
		}
		if (e.size() == 1)
		value = e.getExpression(0);
		else
		value = e;
		
		return value;
	}
	
	/**
	 * isIRI and isURI both build FunctionIsIRI. BOUND accepts only a variable, while the others
	 * take full expressions; REGEX takes two separated by a comma.
	 */
	public final Expression  builtInCall() throws RecognitionException, TokenStreamException {
		Expression value = null;
		
		Expression exp = null;
		Expression exp2 = null;
		Variable v = null;
		
		
		switch ( LA(1)) {
		case BOUND:
		{
			match(BOUND);
			match(LPAREN);
			v=var();
			match(RPAREN);
			value = new FunctionBound(v);
			break;
		}
		case ISIRI:
		case ISURI:
		{
			{
			switch ( LA(1)) {
			case ISIRI:
			{
				match(ISIRI);
				break;
			}
			case ISURI:
			{
				match(ISURI);
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			match(LPAREN);
			exp=orExpr();
			match(RPAREN);
			value = new FunctionIsIRI(exp);
			break;
		}
		case ISLITERAL:
		{
			match(ISLITERAL);
			match(LPAREN);
			exp=orExpr();
			match(RPAREN);
			value = new FunctionIsLiteral(exp);
			break;
		}
		case STR:
		{
			match(STR);
			match(LPAREN);
			exp=orExpr();
			match(RPAREN);
			value = new FunctionStr(exp);
			break;
		}
		case LANG:
		{
			match(LANG);
			match(LPAREN);
			exp=orExpr();
			match(RPAREN);
			value = new FunctionLang(exp);
			break;
		}
		case DATATYPE:
		{
			match(DATATYPE);
			match(LPAREN);
			exp=orExpr();
			match(RPAREN);
			value = new FunctionDatatype(exp);
			break;
		}
		case REGEX:
		{
			match(REGEX);
			match(LPAREN);
			exp=orExpr();
			match(COMMA);
			exp2=orExpr();
			match(RPAREN);
			value = new FunctionRegex(exp, exp2);
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		return value;
	}
	
	public final Pattern  singleTriple() throws RecognitionException, TokenStreamException {
		Pattern value = null;
		
		
		value=tripleSameSubject();
		return value;
	}
	
	/**
	 * After the subject, each property list is [predicate, object, object...], and one
	 * TriplePattern is made per object. The lists are separated by semicolons. "?s <p> ?a, ?b ;
	 * <q> ?c" gives three triples. A single triple is returned unwrapped rather than in an
	 * AndPattern.
	 */
	public final Pattern  tripleSameSubject() throws RecognitionException, TokenStreamException {
		Pattern value = null;
		
		AndPattern and = new AndPattern();
		VarOrTerm s;
		VarOrTerm p;
		VarOrTerm o;
		ArrayList list;
		
		
		s = varOrLiteral();
		list = tripleSameProperty();
		// index 0 always exists because tripleSameProperty adds a verb and at least one object.
		p = (VarOrTerm) list.get(0);
		for (int i = 1; i < list.size(); i++) {
		o = (VarOrTerm) list.get(i);
		and.addPattern(new TriplePattern(s, p, o));
		}
		{
		_loop66:
		do {
			if ((LA(1)==SEMICOLON)) {
				match(SEMICOLON);
				list = tripleSameProperty();
				p = (VarOrTerm) list.get(0);
				for (int i = 1; i < list.size(); i++) {
				o = (VarOrTerm) list.get(i);
				and.addPattern(new TriplePattern(s, p, o));
				}
			}
			else {
				break _loop66;
			}
			
		} while (true);
		}
		if (and.getPatternList().size() == 1)
		value = (Pattern) and.getPatternList().get(0);
		else
		value = and;
		
		return value;
	}
	
	/**
	 * INTEGER and FLOATING_POINT become literals with an empty language and an xsd integer or
	 * double datatype; 42 becomes LiteralTerm("42", "", xsd integer). RDF_LITERAL tokens are cast
	 * to LiteralToken to read lexical form, language and datatype.
	 */
	public final VarOrTerm  varOrLiteral() throws RecognitionException, TokenStreamException {
		VarOrTerm value = null;
		
		
		Token  j = null;
		Token  k = null;
		Token  l = null;
		LiteralToken tt;
		
		switch ( LA(1)) {
		case VAR:
		{
			value=var();
			break;
		}
		case Q_IRI_REF:
		{
			value=iri();
			break;
		}
		case RDF_LITERAL:
		{
			j = LT(1);
			match(RDF_LITERAL);
			tt = (LiteralToken) j;
			value = new LiteralTerm(tt.getLexical(), tt.getLanguage(), tt.getDatatype());
			break;
		}
		case INTEGER:
		{
			k = LT(1);
			match(INTEGER);
			value = new LiteralTerm(k.getText(), "", "http://www.w3.org/2001/XMLSchema#integer");
			break;
		}
		case FLOATING_POINT:
		{
			l = LT(1);
			match(FLOATING_POINT);
			value = new LiteralTerm(l.getText(), "", "http://www.w3.org/2001/XMLSchema#double");
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		return value;
	}
	
	/**
	 * Returns [verb, object1, object2, ...], so the list always has at least two entries; commas
	 * add more objects.
	 */
	public final ArrayList  tripleSameProperty() throws RecognitionException, TokenStreamException {
		ArrayList value = new ArrayList();
		
		
		VarOrTerm item;
		
		item = verb();
		value.add(item);
		item = varOrLiteral();
		value.add(item);
		{
		_loop70:
		do {
			if ((LA(1)==COMMA)) {
				match(COMMA);
				item = varOrLiteral();
				value.add(item);
			}
			else {
				break _loop70;
			}
			
		} while (true);
		}
		return value;
	}
	
	/**
	 * Only an IRI or a variable is accepted in predicate position; literals fail here.
	 */
	public final VarOrTerm  verb() throws RecognitionException, TokenStreamException {
		VarOrTerm value = null;
		
		
		switch ( LA(1)) {
		case Q_IRI_REF:
		{
			value=iri();
			break;
		}
		case VAR:
		{
			value=var();
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		return value;
	}
	
	/**
	 * Wraps the IRI token text in a UriTerm.
	 */
	public final UriTerm  iri() throws RecognitionException, TokenStreamException {
		UriTerm value = null;
		
		Token  i = null;
		
		i = LT(1);
		match(Q_IRI_REF);
		value = new UriTerm(i.getText());
		return value;
	}
	
	/**
	 * Same shape as orExpr, one level tighter: booleanExpr operands, the first tagged 0 and each
	 * later one 1001, with a lone operand unwrapped.
	 */
	public final Expression  andExpr() throws RecognitionException, TokenStreamException {
		Expression value = null;
		
		
		ConditionalExpression e = new ConditionalExpression();
		Expression s1;
		
		s1=booleanExpr();
		e.addExpression(0, s1);
		{
		_loop110:
		do {
			if ((LA(1)==AND)) {
				match(AND);
				s1=booleanExpr();
				// logical and
				e.addExpression(1001, s1);
			}
			else {
				break _loop110;
			}
			
		} while (true);
		}
		if (e.size() == 1)
		value = e.getExpression(0);
		else
		value = e;
		
		return value;
	}
	
	/**
	 * Allows at most one comparison between two additive operands. Each operator sets a code: EQ
	 * 3001, NE 3002, GT 3003, GET 3004, LT 3005, LET 3006. In "?a < ?b < ?c" the second LT is left
	 * unconsumed, and the enclosing rule fails on it.
	 */
	public final Expression  booleanExpr() throws RecognitionException, TokenStreamException {
		Expression value = null;
		
		
		int op = 0;
		
		value=additive();
		{
		switch ( LA(1)) {
		case LT:
		case GT:
		case LET:
		case GET:
		case EQ:
		case NE:
		{
			{
			switch ( LA(1)) {
			case LT:
			{
				match(LT);
				op = 3005;
				break;
			}
			case GT:
			{
				match(GT);
				op = 3003;
				break;
			}
			case EQ:
			{
				match(EQ);
				op = 3001;
				break;
			}
			case NE:
			{
				match(NE);
				op = 3002;
				break;
			}
			case LET:
			{
				match(LET);
				op = 3006;
				break;
			}
			case GET:
			{
				match(GET);
				op = 3004;
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			Expression e;
			e=additive();
			value = new RelationalExpression(op, value, e);
			break;
		}
		// Without a comparison, only these tokens may follow the operand.
		case RPAREN:
		case COMMA:
		case OR:
		case AND:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		return value;
	}
	
	/**
	 * Builds one flat NumericExpression, evaluated left to right, tagging PLUS 2001 and MINUS 2002
	 * with the first operand 0. "1 - 2 + 3" gives [(0,1), (2002,2), (2001,3)], and a lone operand
	 * is unwrapped.
	 */
	public final Expression  additive() throws RecognitionException, TokenStreamException {
		Expression value = null;
		
		
		NumericExpression e = new NumericExpression();
		int op = 0;
		Expression s1;
		
		s1=multiplicative();
		e.addExpression(0, s1);
		{
		_loop91:
		do {
			if ((LA(1)==PLUS||LA(1)==MINUS)) {
				{
				switch ( LA(1)) {
				case PLUS:
				{
					match(PLUS);
					op = 2001;
					break;
				}
				case MINUS:
				{
					match(MINUS);
					op = 2002;
					break;
				}
				default:
				{
					throw new NoViableAltException(LT(1), getFilename());
				}
				}
				}
				s1=multiplicative();
				e.addExpression(op, s1);
			}
			else {
				break _loop91;
			}
			
		} while (true);
		}
		if (e.size() == 1)
		value = e.getExpression(0);
		else
		value = e;
		
		return value;
	}
	
	/**
	 * Same flat form as additive, using unary operands with STAR 2003 and DIVIDE 2004.
	 */
	public final Expression  multiplicative() throws RecognitionException, TokenStreamException {
		Expression value = null;
		
		
		NumericExpression e = new NumericExpression();
		int op = 0;
		Expression s1;
		
		s1=unary();
		e.addExpression(0, s1);
		{
		_loop96:
		do {
			if ((LA(1)==STAR||LA(1)==DIVIDE)) {
				{
				switch ( LA(1)) {
				case STAR:
				{
					match(STAR);
					op = 2003;
					break;
				}
				case DIVIDE:
				{
					match(DIVIDE);
					op = 2004;
					break;
				}
				default:
				{
					throw new NoViableAltException(LT(1), getFilename());
				}
				}
				}
				s1=unary();
				e.addExpression(op, s1);
			}
			else {
				break _loop96;
			}
			
		} while (true);
		}
		if (e.size() == 1)
		value = e.getExpression(0);
		else
		value = e;
		
		return value;
	}
	
	/**
	 * A sign applies to one primary only and becomes 0 plus or 0 minus that value. "-?a * ?b"
	 * gives (0 - ?a) * ?b. Because primary accepts no sign, "--?a" is rejected.
	 */
	public final Expression  unary() throws RecognitionException, TokenStreamException {
		Expression value = null;
		
		
		switch ( LA(1)) {
		case VAR:
		case Q_IRI_REF:
		case LPAREN:
		case BOUND:
		case ISIRI:
		case ISURI:
		case ISLITERAL:
		case STR:
		case LANG:
		case DATATYPE:
		case REGEX:
		case RDF_LITERAL:
		case INTEGER:
		case FLOATING_POINT:
		{
			value=primary();
			break;
		}
		case PLUS:
		{
			match(PLUS);
			Expression e = primary();
			NumericExpression ne = new NumericExpression();
			// An integer literal "0" as the left operand turns unary plus into addition.
			ne.addExpression(0, new LiteralTerm("0", "", "http://www.w3.org/2001/XMLSchema#integer"));
			ne.addExpression(2001, e);
			value = ne;
			
			break;
		}
		case MINUS:
		{
			match(MINUS);
			Expression f = primary();
			NumericExpression nf = new NumericExpression();
			nf.addExpression(0, new LiteralTerm("0", "", "http://www.w3.org/2001/XMLSchema#integer"));
			nf.addExpression(2002, f);
			value = nf;
			
			break;
		}
		// NOT also wraps a single primary, so "!?a = ?b" negates only ?a.
		case NOT:
		{
			match(NOT);
			Expression g = primary();
			value = new NotExpression(g);
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		return value;
	}
	
	/**
	 * Parentheses restart at orExpr. Terms and built-in calls are delegated to the same rules used
	 * in triples and FILTER.
	 */
	public final Expression  primary() throws RecognitionException, TokenStreamException {
		Expression value = null;
		
		
		switch ( LA(1)) {
		case LPAREN:
		{
			match(LPAREN);
			value=orExpr();
			match(RPAREN);
			break;
		}
		case VAR:
		case Q_IRI_REF:
		case RDF_LITERAL:
		case INTEGER:
		case FLOATING_POINT:
		{
			value=varOrLiteral();
			break;
		}
		case BOUND:
		case ISIRI:
		case ISURI:
		case ISLITERAL:
		case STR:
		case LANG:
		case DATATYPE:
		case REGEX:
		{
			value=builtInCall();
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		return value;
	}
	
	
	/**
	 * Indexed by token type, so each position must match the matching constant in
	 * SPARQLParserTokenTypes; the constructors install it as tokenNames.
	 */
	public static final String[] _tokenNames = {
		"<0>",
		"EOF",
		"<2>",
		"NULL_TREE_LOOKAHEAD",
		"SELECT",
		"DISTINCT",
		"COUNT",
		"MIN",
		"MAX",
		"LPAREN",
		"RPAREN",
		"STAR",
		"ASK",
		"CONSTRUCT",
		"FROM",
		"Q_IRI_REF",
		"NAMED",
		"WHERE",
		"GROUP",
		"BY",
		"ORDER",
		"ASC",
		"DESC",
		"BASE",
		"PREFIX",
		"QNAME_NS",
		"LBRACE",
		"RBRACE",
		"DOT",
		"GRAPH",
		"KEYWORD_OR_QNAME",
		"OPTIONAL",
		"UNION",
		"FILTER",
		"BOUND",
		"ISIRI",
		"ISURI",
		"ISLITERAL",
		"STR",
		"LANG",
		"DATATYPE",
		"REGEX",
		"COMMA",
		"SEMICOLON",
		"OR",
		"AND",
		"LT",
		"GT",
		"LET",
		"GET",
		"EQ",
		"NE",
		"PLUS",
		"MINUS",
		"DIVIDE",
		"NOT",
		"RDF_LITERAL",
		"INTEGER",
		"FLOATING_POINT",
		"VAR",
		"WS",
		"TOP",
		"LBRACKET",
		"RBRACKET",
		"MOD",
		"HEX",
		"UCHAR",
		"NCCHAR1p",
		"NCCHAR1",
		"NCCHAR",
		"VARNAME",
		"NCNAME_PREFIX",
		"NCNAME",
		"IRI_OR_LT",
		"A2Z",
		"A2ZN",
		"LANGTAG",
		"ECHAR",
		"STRING_LITERAL1",
		"STRING_LITERAL2",
		"STRING_LITERAL",
		"DIGITS",
		"EXPONENT",
		"NUMBER"
	};
	
	}
