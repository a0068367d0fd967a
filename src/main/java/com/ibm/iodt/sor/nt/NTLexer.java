package com.ibm.iodt.sor.nt;

import antlr.CommonToken;
import antlr.RecognitionException;
import antlr.Token;
import antlr.TokenStream;
import antlr.TokenStreamException;
import antlr.TokenStreamIOException;
import antlr.TokenStreamRecognitionException;

import java.io.IOException;
import java.io.PushbackReader;
import java.io.Reader;

/**
 * Lexer for N-Triples. It reads one character at a time with one character of lookahead, so a
 * whole file streams through it. NTParser reads whitespace and line structure itself, so nothing
 * is skipped. Text conventions:
 * <ul>
 * <li>WS: a run of spaces and tabs, one token per run. A run directly before CR, LF or the end
 * of input is dropped, so trailing whitespace and whitespace-only lines are accepted.</li>
 * <li>CR and LF: one token per "\r" and per "\n".</li>
 * <li>COMMENT: "#" up to the line break, excluding it.</li>
 * <li>DOT: ".".</li>
 * <li>URIREF: "&lt;" URI "&gt;". The text is the URI without the angle brackets, with
 * <code>\</code><code>uXXXX</code> and <code>\</code><code>UXXXXXXXX</code> escapes decoded.
 * Whitespace, control characters, "&lt;" and '"' inside the brackets are errors.</li>
 * <li>ANONNODE: "_:" then a letter or "_", then letters, digits, "-" or "_". The text keeps
 * the "_:".</li>
 * <li>RDF_LITERAL: '"', characters other than '"', "\", CR and LF, or the escapes
 * <code>\t \b \n \r \f \" \' \\</code>, <code>\</code><code>uXXXX</code> and
 * <code>\</code><code>UXXXXXXXX</code>, then '"'; then optionally "@" and a language tag
 * <code>[a-zA-Z]+('-'[a-zA-Z0-9]+)*</code>, or "^^" and a URIREF. It is emitted as a
 * {@link LiteralToken}: lexical form unescaped; language without "@", "" when absent; datatype
 * the bare URI, null when absent; the text is the literal as written.</li>
 * </ul>
 * Other tokens are CommonTokens carrying text, line and column. Errors are thrown as
 * TokenStreamRecognitionException with the token's start position, read errors as
 * TokenStreamIOException.
 */
public class NTLexer implements TokenStream, NTParserTokenTypes {
	private final PushbackReader in;
	/** The characters read for the current token. */
	private final StringBuilder text = new StringBuilder();
	private int line = 1, column = 1, tokenLine, tokenColumn;

	public NTLexer(Reader in) {
		this.in = new PushbackReader(in);
	}

	public Token nextToken() throws TokenStreamException {
		text.setLength(0);
		tokenLine = line;
		tokenColumn = column;
		try {
			int c = peek();
			switch (c) {
			case -1: return token(Token.EOF_TYPE, "<EOF>");
			case ' ': case '\t': return whitespace();
			case '\r': return single(CR);
			case '\n': return single(LF);
			case '.': return single(DOT);
			case '#': return comment();
			case '<': return token(URIREF, uriRef());
			case '_': return anonNode();
			case '"': return literal();
			default: throw error("unexpected " + describe(c));
			}
		} catch (IOException e) {
			throw new TokenStreamIOException(e);
		}
	}

	private Token whitespace() throws IOException, TokenStreamException {
		while (peek() == ' ' || peek() == '\t')
			read();
		int c = peek();
		return c == '\r' || c == '\n' || c == -1 ? nextToken() : token(WS, text.toString());
	}

	private Token single(int type) throws IOException {
		read();
		return token(type, text.toString());
	}

	private Token comment() throws IOException {
		while (peek() != '\r' && peek() != '\n' && peek() != -1)
			read();
		return token(COMMENT, text.toString());
	}

	/** Reads "&lt;" URI "&gt;" and returns the URI. Also used for a literal's datatype. */
	private String uriRef() throws IOException, TokenStreamException {
		StringBuilder uri = new StringBuilder();
		read();
		for (int c = read(); c != '>'; c = read()) {
			if (c == '\\')
				uri.appendCodePoint(escape(false));
			else if (c <= 0x20 || c == '<' || c == '"')
				throw error("unexpected " + describe(c) + " in URI");
			else
				uri.append((char) c);
		}
		return uri.toString();
	}

	private Token anonNode() throws IOException, TokenStreamException {
		read();
		int c = read();
		if (c != ':' || !(isA2Z(c = read()) || c == '_'))
			throw error("malformed blank node " + text);
		while (isA2ZN(peek()) || peek() == '_')
			read();
		return token(ANONNODE, text.toString());
	}

	private Token literal() throws IOException, TokenStreamException {
		StringBuilder lexical = new StringBuilder();
		read();
		for (int c = read(); c != '"'; c = read()) {
			if (c == '\\')
				lexical.appendCodePoint(escape(true));
			else if (c == '\r' || c == '\n' || c == -1)
				throw error("unterminated literal");
			else
				lexical.append((char) c);
		}
		String language = "", datatype = null;
		if (peek() == '@') {
			read();
			int start = text.length();
			while (isA2ZN(peek()))
				read();
			language = text.substring(start);
			if (!language.matches("[a-zA-Z]+(-[a-zA-Z0-9]+)*"))
				throw error("malformed language tag @" + language);
		} else if (peek() == '^') {
			read();
			if (read() != '^' || peek() != '<')
				throw error("expected ^^<datatype URI>");
			datatype = uriRef();
		}
		return new LiteralToken(RDF_LITERAL, text.toString(), lexical.toString(), language, datatype);
	}

	/** Reads an escape after its "\"; ECHAR escapes are allowed only in literals. */
	private int escape(boolean echar) throws IOException, TokenStreamException {
		int c = read();
		if (c == 'u' || c == 'U') {
			String hex = "";
			for (int n = c == 'u' ? 4 : 8; n > 0; n--)
				hex += (char) read();
			// Eight hex digits above 7FFFFFFF give a negative int, which is not a code point.
			int value = hex.matches("[0-9a-fA-F]+") ? (int) Long.parseLong(hex, 16) : -1;
			if (!Character.isValidCodePoint(value))
				throw error("malformed escape \\" + (char) c + hex);
			return value;
		}
		int i = "tbnrf\"'\\".indexOf(c);
		if (!echar || i < 0)
			throw error("unknown escape \\" + (c == -1 ? "" : (char) c));
		return "\t\b\n\r\f\"'\\".charAt(i);
	}

	private static boolean isA2Z(int c) {
		return c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z';
	}

	private static boolean isA2ZN(int c) {
		return isA2Z(c) || c >= '0' && c <= '9' || c == '-';
	}

	private static String describe(int c) {
		if (c == -1)
			return "end of input";
		return c <= 0x20 ? String.format("char 0x%02x", c) : "char '" + (char) c + "'";
	}

	private int peek() throws IOException {
		int c = in.read();
		if (c != -1)
			in.unread(c);
		return c;
	}

	private int read() throws IOException {
		int c = in.read();
		if (c == -1)
			return c;
		text.append((char) c);
		if (c == '\n') {
			line++;
			column = 1;
		} else {
			column++;
		}
		return c;
	}

	private Token token(int type, String tokenText) {
		CommonToken t = new CommonToken(type, tokenText);
		t.setLine(tokenLine);
		t.setColumn(tokenColumn);
		return t;
	}

	private TokenStreamException error(String message) {
		return new TokenStreamRecognitionException(
				new RecognitionException(message, null, tokenLine, tokenColumn));
	}
}
