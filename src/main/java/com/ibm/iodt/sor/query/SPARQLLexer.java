package com.ibm.iodt.sor.query;

import antlr.CommonToken;
import antlr.RecognitionException;
import antlr.Token;
import antlr.TokenStream;
import antlr.TokenStreamException;
import antlr.TokenStreamIOException;
import antlr.TokenStreamRecognitionException;

import com.ibm.iodt.sor.nt.LiteralToken;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;

/**
 * Hand-written token stream for {@link SPARQLParser}. The whole Reader is read at the first
 * {@link #nextToken()}. Whitespace and {@code #} comments up to the end of the line are skipped.
 * Plain tokens are CommonTokens with line and column (both 1-based, one column per character);
 * errors are TokenStreamRecognitionExceptions wrapping a RecognitionException at the start of the
 * offending token. Token texts:
 * <ul>
 * <li>Keywords (SELECT ... REGEX) are case-insensitive; the text is the word as written.</li>
 * <li>Q_IRI_REF is always a bare IRI: {@code <iri>} without brackets, resolved with the current
 * BaseIRIResolver; {@code p:local} expanded to {@code nsPrefixMap.get(p) + local} (an undeclared
 * prefix is an error); the lower-case keyword {@code a} as rdf:type. A {@code <} that no
 * {@code >} closes as an IRI is LT or LET (so {@code ?a<?b&&?b>?c} needs spaces, as in SPARQL).</li>
 * <li>While namespace extension is off (only for the name after PREFIX), {@code p:} is QNAME_NS
 * with text {@code p} ({@code :} gives "") and {@code p:local} is KEYWORD_OR_QNAME. Any other bare
 * word is KEYWORD_OR_QNAME.</li>
 * <li>VAR is {@code ?name} or {@code $name}; the text is the name alone.</li>
 * <li>RDF_LITERAL is a {@link LiteralToken}: {@code "..."} or {@code '...'} with ECHAR and UCHAR
 * escapes and no raw line break; the lexical form is unescaped; the language is the tag without
 * {@code @}, "" when absent; the datatype ({@code ^^<iri>} or {@code ^^p:local}) is a bare IRI as
 * above, null when absent. The words {@code true} and {@code false} (lower case) are literals
 * typed xsd:boolean.</li>
 * <li>INTEGER and FLOATING_POINT are unsigned (a sign is the parser's PLUS or MINUS). A dot
 * belongs to a number only when a digit follows, so {@code 5.} is INTEGER then DOT.</li>
 * <li>{@code [} and {@code ]} give LBRACKET and RBRACKET, which the parser rejects; blank nodes
 * {@code _:b} are an error.</li>
 * </ul>
 */
public class SPARQLLexer implements TokenStream, SPARQLParserTokenTypes {

	private static final String RDF_TYPE = "http://www.w3.org/1999/02/22-rdf-syntax-ns#type";
	private static final String XSD_BOOLEAN = "http://www.w3.org/2001/XMLSchema#boolean";

	/** Keyword types by upper-case spelling; the parser's names for these tokens are the words. */
	private static final Map<String, Integer> KEYWORDS = new HashMap<String, Integer>();
	static {
		int[] types = {SELECT, DISTINCT, COUNT, MIN, MAX, ASK, CONSTRUCT, FROM, NAMED, WHERE, GROUP,
				BY, ORDER, ASC, DESC, BASE, PREFIX, GRAPH, OPTIONAL, UNION, FILTER, BOUND, ISIRI, ISURI,
				ISLITERAL, STR, LANG, DATATYPE, REGEX};
		for (int type : types)
			KEYWORDS.put(SPARQLParser._tokenNames[type], type);
	}

	/** Operators other than LT and LET, two-character ones first. */
	private static final String[] OPERATORS = {">=", "!=", "&&", "||", ">", "!", "(", ")", "{", "}",
			".", ",", ";", "*", "+", "-", "/", "=", "[", "]"};
	private static final int[] OPERATOR_TYPES = {GET, NE, AND, OR, GT, NOT, LPAREN, RPAREN, LBRACE,
			RBRACE, DOT, COMMA, SEMICOLON, STAR, PLUS, MINUS, DIVIDE, EQ, LBRACKET, RBRACKET};

	/**
	 * Characters of prefixes and local names; a dot is allowed only before one of them. The regex
	 * Pattern is written qualified because query.Pattern is another class.
	 */
	private static final String NAME_CHAR = "[\\p{L}\\p{Nd}_\\-\\u00B7]";
	private static final java.util.regex.Pattern NAME =
			java.util.regex.Pattern.compile("(?:" + NAME_CHAR + "|\\.(?=" + NAME_CHAR + "))*");
	private static final java.util.regex.Pattern VAR_NAME =
			java.util.regex.Pattern.compile("[\\p{L}\\p{Nd}_\\u00B7]+");
	private static final java.util.regex.Pattern IRI =
			java.util.regex.Pattern.compile("<[^<>\"{}|^`\\\\\\x00-\\x20]*>");
	private static final java.util.regex.Pattern NUMBER = java.util.regex.Pattern.compile(
			"[0-9]*\\.[0-9]+(?:[eE][+-]?[0-9]+)?|[0-9]+(?:[eE][+-]?[0-9]+)?");
	private static final java.util.regex.Pattern LANGTAG =
			java.util.regex.Pattern.compile("[a-zA-Z]+(?:-[a-zA-Z0-9]+)*");

	private final Reader reader;
	private Map<?, ?> nsPrefixMap = new HashMap<String, String>();
	private BaseIRIResolver baseIRIResolver = new BaseIRIResolver();
	private boolean doNamespaceExtension = true;

	/** The whole input, read at the first nextToken(), and the position of the next character. */
	private String in;
	private int pos;
	/** Current line and the index where it starts; line and column where the current token starts. */
	private int line = 1, lineStart, tokenLine, tokenColumn;

	public SPARQLLexer(Reader reader) {
		this.reader = reader;
	}

	/** The prefix map (names without colon to namespace IRIs), consulted as each token is lexed. */
	public void setNsPrefixMap(Map<?, ?> nsPrefixMap) {
		this.nsPrefixMap = nsPrefixMap;
	}

	/** Resolves the IRIs lexed from now on. */
	public void setBaseIRIResolver(BaseIRIResolver baseIRIResolver) {
		this.baseIRIResolver = baseIRIResolver;
	}

	/** Off while the name after PREFIX is lexed, so that it stays a QNAME_NS. */
	public void setDoNamespaceExtension(boolean doNamespaceExtension) {
		this.doNamespaceExtension = doNamespaceExtension;
	}

	public Token nextToken() throws TokenStreamException {
		if (in == null)
			in = readAll();
		skipBlanks();
		tokenLine = line;
		tokenColumn = pos - lineStart + 1;
		if (pos >= in.length())
			return token(Token.EOF_TYPE, "<EOF>");
		char c = in.charAt(pos);
		if (c == '<')
			return iriOrLess();
		if (c == '?' || c == '$')
			return var();
		if (c == '"' || c == '\'')
			return literal();
		if (c >= '0' && c <= '9' || c == '.' && peek(1) >= '0' && peek(1) <= '9')
			return number();
		if (c == ':' || c == '_' || Character.isLetter(c))
			return word();
		return operator();
	}

	private String readAll() throws TokenStreamIOException {
		try {
			StringWriter all = new StringWriter();
			reader.transferTo(all);
			return all.toString();
		} catch (IOException e) {
			throw new TokenStreamIOException(e);
		}
	}

	/** Skips whitespace and comments, counting lines. */
	private void skipBlanks() {
		for (; pos < in.length(); pos++) {
			char c = in.charAt(pos);
			if (c == '\n') {
				line++;
				lineStart = pos + 1;
			} else if (c == '#') {
				while (pos + 1 < in.length() && in.charAt(pos + 1) != '\n')
					pos++;
			} else if (!Character.isWhitespace(c))
				return;
		}
	}

	/** {@code <iri>} as Q_IRI_REF, else {@code <=} (LET) or {@code <} (LT). */
	private Token iriOrLess() throws TokenStreamException {
		String iri = match(IRI);
		if (iri != null)
			return token(Q_IRI_REF, resolve(iri));
		pos++;
		if (peek(0) != '=')
			return token(LT, "<");
		pos++;
		return token(LET, "<=");
	}

	/** {@code ?name} or {@code $name}. */
	private Token var() throws TokenStreamException {
		pos++;
		String name = match(VAR_NAME);
		if (name == null)
			throw error("variable name expected after " + in.charAt(pos - 1));
		return token(VAR, name);
	}

	/** A string with optional language tag or datatype. */
	private Token literal() throws TokenStreamException {
		int start = pos;
		char quote = in.charAt(pos++);
		StringBuilder lexical = new StringBuilder();
		for (int c = peek(0); c != quote; c = peek(0)) {
			if (c < 0 || c == '\n' || c == '\r')
				throw error("unterminated string");
			pos++;
			if (c == '\\')
				escape(lexical);
			else
				lexical.append((char) c);
		}
		pos++;
		String language = "", datatype = null;
		if (peek(0) == '@') {
			pos++;
			language = match(LANGTAG);
			if (language == null)
				throw error("language tag expected after @");
		} else if (in.startsWith("^^", pos)) {
			pos += 2;
			datatype = datatype();
		}
		return at(new LiteralToken(RDF_LITERAL, in.substring(start, pos), lexical.toString(),
				language, datatype));
	}

	/** Appends the character of the ECHAR or UCHAR escape that follows a backslash. */
	private void escape(StringBuilder lexical) throws TokenStreamException {
		int c = peek(0);
		pos++;
		int echar = "tbnrf\"'\\".indexOf(c);
		if (echar >= 0) {
			lexical.append("\t\b\n\r\f\"'\\".charAt(echar));
			return;
		}
		int codePoint = 0, digits = c == 'u' ? 4 : c == 'U' ? 8 : 0;
		if (digits == 0)
			throw error("invalid escape \\" + (c < 0 ? "" : (char) c) + " in string");
		for (int i = 0; i < digits; i++, pos++) {
			int digit = Character.digit(peek(0), 16);
			if (digit < 0)
				throw error("invalid escape \\" + (char) c + " in string");
			codePoint = codePoint << 4 | digit;
		}
		if (!Character.isValidCodePoint(codePoint))
			throw error("invalid code point in string");
		lexical.appendCodePoint(codePoint);
	}

	/** The datatype after {@code ^^}: {@code <iri>} or {@code p:local}, as a bare IRI. */
	private String datatype() throws TokenStreamException {
		String iri = match(IRI);
		if (iri != null)
			return resolve(iri);
		if (peek(0) != '<') {
			String prefix = match(NAME);
			if (peek(0) == ':') {
				pos++;
				return expand(prefix, match(NAME));
			}
		}
		throw error("datatype IRI expected after ^^");
	}

	/** INTEGER, or FLOATING_POINT when there is a fraction or an exponent. */
	private Token number() {
		String text = match(NUMBER);
		boolean integer = text.indexOf('.') < 0 && text.indexOf('e') < 0 && text.indexOf('E') < 0;
		return token(integer ? INTEGER : FLOATING_POINT, text);
	}

	/** A keyword, {@code a}, {@code true}/{@code false}, another bare word or a prefixed name. */
	private Token word() throws TokenStreamException {
		String prefix = match(NAME);
		if (peek(0) != ':') {
			Integer keyword = KEYWORDS.get(prefix.toUpperCase(Locale.ROOT));
			if (keyword != null)
				return token(keyword, prefix);
			if (prefix.equals("a"))
				return token(Q_IRI_REF, RDF_TYPE);
			if (prefix.equals("true") || prefix.equals("false"))
				return at(new LiteralToken(RDF_LITERAL, prefix, prefix, "", XSD_BOOLEAN));
			return token(KEYWORD_OR_QNAME, prefix);
		}
		pos++;
		if (prefix.equals("_"))
			throw error("blank nodes are not supported");
		String local = match(NAME);
		if (doNamespaceExtension)
			return token(Q_IRI_REF, expand(prefix, local));
		if (local.isEmpty())
			return token(QNAME_NS, prefix);
		return token(KEYWORD_OR_QNAME, prefix + ":" + local);
	}

	/** The single-token operators and punctuation. */
	private Token operator() throws TokenStreamException {
		for (int i = 0; i < OPERATORS.length; i++)
			if (in.startsWith(OPERATORS[i], pos)) {
				pos += OPERATORS[i].length();
				return token(OPERATOR_TYPES[i], OPERATORS[i]);
			}
		throw error("unexpected character '" + in.charAt(pos) + "'");
	}

	/** The IRI of {@code <iri>} without brackets, resolved against the base. */
	private String resolve(String bracketed) {
		return baseIRIResolver.resolveIRI(bracketed.substring(1, bracketed.length() - 1));
	}

	private String expand(String prefix, String local) throws TokenStreamException {
		Object namespace = nsPrefixMap.get(prefix);
		if (namespace == null)
			throw error("undefined prefix: " + prefix);
		return namespace + local;
	}

	/** Consumes and returns the match of regex at pos, or returns null if there is none. */
	private String match(java.util.regex.Pattern regex) {
		Matcher m = regex.matcher(in).region(pos, in.length());
		if (!m.lookingAt())
			return null;
		pos = m.end();
		return m.group();
	}

	/** The character k positions ahead, or -1 past the end. */
	private int peek(int k) {
		return pos + k < in.length() ? in.charAt(pos + k) : -1;
	}

	private Token token(int type, String text) {
		return at(new CommonToken(type, text));
	}

	private Token at(Token token) {
		token.setLine(tokenLine);
		token.setColumn(tokenColumn);
		return token;
	}

	private TokenStreamRecognitionException error(String message) {
		return new TokenStreamRecognitionException(
				new RecognitionException(message, null, tokenLine, tokenColumn));
	}
}
