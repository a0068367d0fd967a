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
 * <code>&lt;uri&gt;R&lt;userInd&gt;P(S,?x)=&gt;&lt;ontoLit&gt;Q(?x,32::::T);</code>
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
	private static final int[] TAG_TYPES =
		{ URI, USERCLZ, ONTOCLZ, USERLIT, ONTOLIT, USERIND, ONTOIND };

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
			return punctuation(INDICATE, 2);
		switch (text.charAt(pos)) {
		case ',': return punctuation(COMMA, 1);
		case ';': return punctuation(SEMICOLON, 1);
		case '(': return punctuation(LPAREN, 1);
		case ')': return punctuation(RPAREN, 1);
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

	/** A punctuation token: "=>" (INDICATE) or one of , ; ( ). */
	private Token punctuation(int type, int length) {
		pos += length;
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
		while (pos < text.length() && !Character.isWhitespace(text.charAt(pos))
				&& "(),;<".indexOf(text.charAt(pos)) < 0 && !text.startsWith("=>", pos))
			pos++;
		return token(ID);
	}

	private Token token(int type) {
		String tokenText = type == Token.EOF_TYPE ? "<EOF>" : text.substring(start, pos);
		CommonToken t = new CommonToken(type, tokenText);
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
