package com.ibm.iodt.sor.query;

import java.io.IOException;
import java.io.Reader;

import java_cup.runtime.Symbol;

/**
 * Hand-written scanner for the Turtle subset of {@link Parser} (grammar in Turtle.cup), with the
 * JFlex-style API its callers use: {@code new Lexer(reader)} (null allowed, as in TTLParser's
 * static field), {@link #yyreset(Reader)} before each parse, and {@link #next_token()}.
 * <p>
 * Token conventions; every value is a String, and tokens with no value listed carry null:
 * <ul>
 * <li>{@code @prefix} is PREFIX; any other {@code @tag} (letters, digits, {@code -}) is LANGTAG, value
 * with the {@code @} ("@en-US"; the grammar drops the first character).</li>
 * <li>{@code . ; [ ] ( )} are DOT, SEMI, LEFTBNODE, RIGHTBNODE, LEFTLIST, RIGHTLIST. {@code ,} is
 * COLON, the object-list separator. Each {@code ^} is one UP, so {@code ^^} gives two.</li>
 * <li>{@code <iri>} is IRI_REF, value as written <em>with</em> the angle brackets.</li>
 * <li>Names are runs of letters, digits, {@code _ - . :} starting with a letter, {@code _} or
 * {@code :} and never ending in {@code .}. {@code p:} (p may be empty) is PNAME_NS, value "p:"
 * with the colon; {@code p:local} is PNAME_LN, value as written (so {@code _:b} is a PNAME_LN).
 * </li>
 * <li>The bare word {@code a} is IRI_REF "&lt;http://www.w3.org/1999/02/22-rdf-syntax-ns#type&gt;";
 * {@code true} and {@code false} are BOOL. Any other bare word is an error.</li>
 * <li>{@code "…"} and {@code '…'} (no line break) and the long forms {@code """…"""} and
 * {@code '''…'''} are STRING: the content without quotes, with {@code \t \b \n \r \f \" \' \\}
 * and the backslash-u (4 hex digits) and backslash-U (8 hex digits) escapes resolved.</li>
 * <li>{@code [+-]?[0-9]+} is INTEGER; with {@code .[0-9]+} it is DECIMAL; with an exponent
 * {@code [eE][+-]?[0-9]+} it is DOUBLE. The value is the text as written ("+7"). A {@code .}
 * belongs to a number only when a digit follows, so {@code 5.} is INTEGER then DOT.</li>
 * <li>Whitespace and {@code #} comments are skipped. End of input gives EOF, on every call.</li>
 * <li>{@code Symbol.left}/{@code right} are character offsets of the token, which is what CUP's
 * "at character N of input" error message expects. The lexer's own errors are
 * {@code IOException("line N: …")}.</li>
 * </ul>
 * Not supported: {@code @base}, escapes in IRIs or local names, and numbers starting with
 * {@code .}. The whole input is read, and the reader closed, at the first {@code next_token()}.
 */
public class Lexer implements java_cup.runtime.Scanner {

	private static final String RDF_TYPE = "<http://www.w3.org/1999/02/22-rdf-syntax-ns#type>";
	private static final String PUNCT = ".;^[](),";
	private static final int[] PUNCT_SYM = { sym.DOT, sym.SEMI, sym.UP, sym.LEFTBNODE,
			sym.RIGHTBNODE, sym.LEFTLIST, sym.RIGHTLIST, sym.COLON };

	private Reader reader;
	private String in; // the whole input, null until the first next_token()
	private int pos;

	public Lexer(Reader reader) {
		yyreset(reader);
	}

	/** Starts over on new input. */
	public void yyreset(Reader reader) {
		this.reader = reader;
		in = null;
		pos = 0;
	}

	public Symbol next_token() throws IOException {
		if (in == null)
			in = readAll();
		skipSpaceAndComments();
		int start = pos;
		if (pos >= in.length())
			return new Symbol(sym.EOF, start, start);
		char c = in.charAt(pos);
		int punct = PUNCT.indexOf(c);
		if (punct >= 0) {
			pos++;
			return new Symbol(PUNCT_SYM[punct], start, pos);
		}
		if (c == '<')
			return iri();
		if (c == '"' || c == '\'')
			return string(c);
		if (c == '@')
			return atWord();
		if (isDigit(c) || (c == '+' || c == '-') && isDigit(charAt(pos + 1)))
			return number();
		if (Character.isLetter(c) || c == '_' || c == ':')
			return name();
		throw error("unexpected character '" + c + "'");
	}

	private Symbol iri() throws IOException {
		int start = pos;
		for (pos++; charAt(pos) != '>'; pos++)
			if (charAt(pos) <= ' ')
				throw error("unterminated IRI");
		pos++;
		return token(sym.IRI_REF, start, in.substring(start, pos));
	}

	private Symbol string(char q) throws IOException {
		int start = pos;
		String q3 = "" + q + q + q;
		boolean isLong = in.startsWith(q3, pos);
		pos += isLong ? 3 : 1;
		StringBuilder sb = new StringBuilder();
		while (true) {
			if (pos >= in.length())
				throw error("unterminated string");
			char c = in.charAt(pos);
			if (isLong ? in.startsWith(q3, pos) && !in.startsWith(q3 + q, pos) : c == q) {
				pos += isLong ? 3 : 1;
				return token(sym.STRING, start, sb.toString());
			}
			if (!isLong && (c == '\n' || c == '\r'))
				throw error("line break in string");
			pos++;
			if (c != '\\') {
				sb.append(c);
				continue;
			}
			char e = charAt(pos++);
			int simple = "tbnrf\"'\\".indexOf(e);
			if (simple >= 0) {
				sb.append("\t\b\n\r\f\"'\\".charAt(simple));
			} else if (e == 'u' || e == 'U') {
				int n = e == 'u' ? 4 : 8;
				try {
					sb.appendCodePoint(Integer.parseUnsignedInt(in.substring(pos, pos + n), 16));
				} catch (RuntimeException ex) {
					throw error("bad \\" + e + " escape");
				}
				pos += n;
			} else {
				throw error("bad escape \\" + e);
			}
		}
	}

	/** {@code @prefix} or a language tag. */
	private Symbol atWord() throws IOException {
		int start = pos++;
		while (Character.isLetterOrDigit(charAt(pos)) || charAt(pos) == '-')
			pos++;
		String tag = in.substring(start, pos);
		if (tag.length() == 1)
			throw error("'@' without a name");
		return tag.equals("@prefix") ? token(sym.PREFIX, start, null) : token(sym.LANGTAG, start, tag);
	}

	private Symbol number() {
		int start = pos++;
		int type = sym.INTEGER;
		skipDigits();
		if (charAt(pos) == '.' && isDigit(charAt(pos + 1))) {
			pos++;
			skipDigits();
			type = sym.DECIMAL;
		}
		char sign = charAt(pos + 1);
		if ((charAt(pos) | 0x20) == 'e' && (isDigit(sign) || (sign == '+' || sign == '-') && isDigit(charAt(pos + 2)))) {
			pos += 2;
			skipDigits();
			type = sym.DOUBLE;
		}
		return token(type, start, in.substring(start, pos));
	}

	private Symbol name() throws IOException {
		int start = pos;
		for (char c; Character.isLetterOrDigit(c = charAt(pos)) || c == '_' || c == '-' || c == '.' || c == ':';)
			pos++;
		while (in.charAt(pos - 1) == '.')
			pos--; // a trailing dot ends the statement
		String word = in.substring(start, pos);
		int colon = word.indexOf(':');
		if (colon >= 0)
			return token(colon == word.length() - 1 ? sym.PNAME_NS : sym.PNAME_LN, start, word);
		if (word.equals("a"))
			return token(sym.IRI_REF, start, RDF_TYPE);
		if (word.equals("true") || word.equals("false"))
			return token(sym.BOOL, start, word);
		throw error("unexpected word '" + word + "'");
	}

	private void skipSpaceAndComments() {
		while (pos < in.length()) {
			char c = in.charAt(pos);
			if (c == '#') {
				int eol = in.indexOf('\n', pos);
				pos = eol < 0 ? in.length() : eol;
			} else if (Character.isWhitespace(c)) {
				pos++;
			} else {
				return;
			}
		}
	}

	private void skipDigits() {
		while (isDigit(charAt(pos)))
			pos++;
	}

	/** The character at i, or 0 past the end. */
	private char charAt(int i) {
		return i < in.length() ? in.charAt(i) : 0;
	}

	private static boolean isDigit(char c) {
		return c >= '0' && c <= '9';
	}

	private Symbol token(int type, int start, String value) {
		return new Symbol(type, start, pos, value);
	}

	private IOException error(String message) {
		int line = 1;
		for (int i = 0; i < pos && i < in.length(); i++)
			if (in.charAt(i) == '\n')
				line++;
		return new IOException("line " + line + ": " + message);
	}

	private String readAll() throws IOException {
		if (reader == null)
			throw new IOException("no input: call yyreset(Reader) first");
		StringBuilder sb = new StringBuilder();
		char[] buf = new char[8192];
		try (Reader r = reader) {
			for (int n; (n = r.read(buf)) > 0;)
				sb.append(buf, 0, n);
		}
		return sb.toString();
	}
}
