/*
 * Drives the Turtle lexer token by token and compares a compact rendering with the expected
 * stream; bad input must fail with an IOException that names the line.
 */
package com.ibm.iodt.sor.query;

import static org.junit.Assert.*;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import java_cup.runtime.Symbol;

import org.junit.Test;

public class TurtleLexerTest {
	private static String tokens(String text) throws Exception {
		Lexer lexer = new Lexer(new StringReader(text));
		List<String> result = new ArrayList<String>();
		// The loop stops at EOF, so that token never appears in the result. Each entry is the
		// numeric sym code, plus =value when the token carries a value.
		for (Symbol s; (s = lexer.next_token()).sym != sym.EOF;)
			result.add(s.sym + (s.value == null ? "" : "=" + s.value));
		return String.join(" ", result);
	}

	/** Names, numbers, strings and tags, each with the value the parser actions expect. */
	@Test
	public void tokenValues() throws Exception {
		// The dot inside ex:a.b stays in the name, while a dot that follows a name or +7 is its
		// own DOT. The keyword a comes out as the rdf:type IRI, and the comment yields no token.
		assertEquals(sym.PNAME_NS + "=: " + sym.PNAME_LN + "=ex:a.b " + sym.DOT + " " + sym.PNAME_LN + "=_:b1 "
				+ sym.INTEGER + "=+7 " + sym.DOT + " " + sym.DECIMAL + "=-0.5 " + sym.DOUBLE + "=1E-2 "
				+ sym.BOOL + "=false " + sym.IRI_REF + "=<http://www.w3.org/1999/02/22-rdf-syntax-ns#type>",
				tokens(": ex:a.b. _:b1 +7. -0.5 1E-2 false a # comment"));
		assertEquals(sym.STRING + "=say \"hi\"\n\u00e9 " + sym.LANGTAG + "=@en-US " + sym.STRING + "=q\"\"x\" "
				+ sym.UP + " " + sym.UP + " " + sym.IRI_REF + "=<t> " + sym.PREFIX,
				tokens("'say \"hi\"\\n\\u00E9'@en-US \"\"\"q\"\"x\"\"\"\" ^^<t> @prefix"));
	}

	@Test
	public void errors() throws Exception {
		String[] bad = { "\"abc", "\"a\nb\"", "\"a\\qb\"", "<http://a b>", "@ x", "foo", "\"\\u00G0\"" };
		for (String text : bad) {
			try {
				tokens("\n" + text);
				fail(text);
			} catch (IOException e) {
				assertTrue(e.getMessage(), e.getMessage().startsWith("line 2: "));
			}
		}
	}
}
