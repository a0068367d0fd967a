package com.ibm.iodt.sor.nt;

import static org.junit.Assert.*;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import antlr.ANTLRException;

public class NTLexerTest {
	private static List<String> parse(String text) throws Exception {
		NTParser parser = new NTParser(new NTLexer(new StringReader(text)));
		List<String> result = new ArrayList<String>();
		for (Term[] t; (t = parser.line()) != null;) {
			String o = t[2] instanceof RDFLiteral ? "[" + ((RDFLiteral) t[2]).getLexical() + "|"
					+ ((RDFLiteral) t[2]).getLanguage() + "|" + ((RDFLiteral) t[2]).getDatatype() + "]" : t[2].toString();
			result.add(t[0] + " " + t[1] + " " + o);
		}
		return result;
	}

	/** Blank and comment lines, CRLF, tabs, whitespace before and after the dot, escapes, tags and types. */
	@Test
	public void linesAndLiterals() throws Exception {
		String text = "  \n# comment\r\n"
				+ "<http://a>\t<http://b>  \"x\\\\y\\n\\\"\"@en-US.  \r\n"
				+ "_:b1 <http://b> _:b-2 .\n"
				+ "<http://a\\u00E9> <http://b> \"\\U0001F600\"^^<http://d> .\n";
		assertEquals("[<http://a> <http://b> [x\\y\n\"|en-US|null], _:b1 <http://b> _:b-2,"
				+ " <http://a\u00e9> <http://b> [\uD83D\uDE00||http://d]]", parse(text).toString());
	}

	@Test
	public void errors() throws Exception {
		String[] bad = {
				"<http://a> <http://b> \"x\"@1en .\n",    // language tag must start with a letter
				"<http://a> <http://b> \"x\\q\" .\n",     // unknown escape
				"<http://a> <http://b> <http://c\\n> .\n", // no ECHAR in a URI
				"<http://a> <http://b> \"x\n\" .\n",      // raw line break in a literal
				"<http://a b> <http://b> <http://c> .\n", // space in a URI
				"<http://a> <http://b> \"x\"^<http://d> .\n",
				"_:1 <http://b> <http://c> .\n",
		};
		for (String line : bad) {
			try {
				parse(line);
				fail(line);
			} catch (ANTLRException e) {
			}
		}
	}
}
