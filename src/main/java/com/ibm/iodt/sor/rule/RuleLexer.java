package com.ibm.iodt.sor.rule;

import antlr.CommonToken;
import antlr.RecognitionException;
import antlr.Token;
import antlr.TokenStream;
import antlr.TokenStreamException;
import antlr.TokenStreamIOException;
import antlr.TokenStreamRecognitionException;

import java.io.IOException;
import java.io.Reader;

/**
 * Lexer for the text that Rule.toString() and the tuples' toString() print, for example
 * <code>&lt;uri&gt;R&lt;userInd&gt;P(S,?x)=&gt;&lt;ontoClz&gt;C(?x)&lt;ontoLit&gt;P(S,32::::T);</code>,
 * with rules joined by ",". Text conventions:
 * <ul>
 * <li>A tag <code>&lt;uri&gt; &lt;userClz&gt; &lt;ontoClz&gt; &lt;userLit&gt; &lt;ontoLit&gt;
 * &lt;userInd&gt; &lt;ontoInd&gt;</code> (case-sensitive) gives URI or the tag's token. A "&lt;"
 * always starts a tag; any other tag is an error.</li>
 * <li>"=&gt;" gives INDICATE; "," ";" "(" ")" give COMMA, SEMICOLON, LPAREN and RPAREN.</li>
 * <li>Any other run of characters up to whitespace, one of <code>( ) , ; &lt;</code> or "=&gt;" is
 * an ID whose text is kept verbatim: a URI, a variable "?x" (the parser strips the "?") or a
 * literal "lexical::language::datatype". A lone "=" belongs to the ID. Nothing is quoted or
 * escaped, so a literal's lexical form cannot contain whitespace or those delimiters.</li>
 * <li>Whitespace between tokens is skipped.</li>
 * </ul>
 * Rules are short, so the whole Reader is read at the first nextToken(). Tokens are CommonTokens
 * carrying text, line and column. Errors are thrown as TokenStreamRecognitionException, read
 * errors as TokenStreamIOException.
 */
public class RuleLexer implements TokenStream, RuleParserTokenTypes {
	private static final String[] TAGS =
		{ "<uri>", "<userClz>", "<ontoClz>", "<userLit>", "<ontoLit>", "<userInd>", "<ontoInd>" };
	private static final int[] TAG_TYPES = { URI, USERCLZ, ONTOCLZ, USERLIT, ONTOLIT, USERIND, ONTOIND };

	private final Reader reader;
	private String text;
	private int pos, start, line = 1, lineStart;

	public RuleLexer(Reader reader) {
		this.reader = reader;
	}

	public Token nextToken() throws TokenStreamException {
		if (text == null)
			text = readAll();
		skipWhitespace();
		start = pos;
		if (pos == text.length())
			return token(Token.EOF_TYPE);
		if (text.startsWith("=>", pos))
			return indicate();
		switch (text.charAt(pos)) {
		case ',': return single(COMMA);
		case ';': return single(SEMICOLON);
		case '(': return single(LPAREN);
		case ')': return single(RPAREN);
		case '<': return tag();
		default: return id();
		}
	}

	private void skipWhitespace() {
		for (; pos < text.length() && Character.isWhitespace(text.charAt(pos)); pos++) {
			if (text.charAt(pos) == '\n') {
				line++;
				lineStart = pos + 1;
			}
		}
	}

	private Token indicate() {
		pos += 2;
		return token(INDICATE);
	}

	private Token single(int type) {
		pos++;
		return token(type);
	}

	private Token tag() throws TokenStreamException {
		for (int i = 0; i < TAGS.length; i++) {
			if (text.startsWith(TAGS[i], pos)) {
				pos += TAGS[i].length();
				return token(TAG_TYPES[i]);
			}
		}
		throw new TokenStreamRecognitionException(new RecognitionException("unknown tag: "
				+ text.substring(pos, Math.min(pos + 10, text.length())), null, line, pos - lineStart + 1));
	}

	private Token id() {
		for (char c; pos < text.length() && !Character.isWhitespace(c = text.charAt(pos))
				&& "(),;<".indexOf(c) < 0 && !text.startsWith("=>", pos); pos++)
			;
		return token(ID);
	}

	private Token token(int type) {
		CommonToken t = new CommonToken(type, text.substring(start, pos));
		t.setLine(line);
		t.setColumn(start - lineStart + 1);
		return t;
	}

	private String readAll() throws TokenStreamException {
		StringBuilder sb = new StringBuilder();
		char[] buf = new char[4096];
		try {
			for (int n; (n = reader.read(buf)) != -1;)
				sb.append(buf, 0, n);
		} catch (IOException e) {
			throw new TokenStreamIOException(e);
		}
		return sb.toString();
	}
}
