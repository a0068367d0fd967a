package com.ibm.iodt.sor;

import static org.junit.Assert.*;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import antlr.Token;

import com.ibm.iodt.sor.nt.LiteralToken;
import com.ibm.iodt.sor.query.SPARQLLexer;
import com.ibm.iodt.sor.query.SPARQLParser;
import com.ibm.iodt.sor.utils.SORException;

public class SPARQLTextTest {
	static SPARQLQueryEngine engine;

	@BeforeClass
	public static void setUp() throws Exception {
		TestStore.install("sparqltext").close();
		engine = new SPARQLQueryEngine("default", TestStore.GRAPH);
	}

	@AfterClass
	public static void tearDown() throws Exception {
		engine.close();
	}

	@Test
	public void parsesQuery() throws Exception {
		String text = "PREFIX ex: <http://ex.org/p#>\n"
				+ "select ?x ?n WHERE { ?x a ex:Person ; ex:name ?n . # names\n"
				+ " OPTIONAL { ?x ex:age ?a } FILTER (?n != \"Al\\\"ice\"@en && ?a > 1.5) }";
		assertEquals("SELECT ?x ?n { ?x http://www.w3.org/1999/02/22-rdf-syntax-ns#type http://ex.org/p#Person"
				+ " . ?x http://ex.org/p#name ?n . OPTIONAL { ?x http://ex.org/p#age ?a } ."
				+ " FILTER (((?n != Al\"ice) && (?a > 1.5)))}", engine.parse(text).toString());
		assertSyntaxError("SELECT ?x WHERE { ?x ?p ?o } LIMIT 5", "unexpected token: LIMIT");
		// a query file keeps the line breaks between its tokens
		File file = File.createTempFile("query", ".rq");
		Files.write(file.toPath(), "SELECT ?x\nWHERE { ?x ?p ?o }".getBytes("UTF-8"));
		assertEquals("SELECT ?x { ?x ?p ?o }", engine.parse(new SPARQLQueryEngineTest().getSparql(file.getPath())).toString());
	}

	/** BASE resolves later IRIs, "PREFIX :" declares the empty prefix, and prefixes take effect as declared. */
	@Test
	public void prefixesAndBase() throws Exception {
		String text = "BASE <http://b.org/x/y> PREFIX : <z#> PREFIX p: <http://p.org/>\n"
				+ "SELECT ?s WHERE { ?s :q <../w> . ?s p: p:r }";
		assertEquals("SELECT ?s { ?s http://b.org/x/z#q http://b.org/w . ?s http://p.org/ http://p.org/r }",
				engine.parse(text).toString());
		assertSyntaxError("SELECT ?s WHERE { ?s q:r ?o }", "undefined prefix: q");
		assertSyntaxError("SELECT ?s WHERE { ?s <p> \"abc }", "unterminated string");
		assertSyntaxError("SELECT ?s WHERE { ?s <p> _:b }", "blank nodes are not supported");
		assertSyntaxError("SELECT ?s WHERE { ?s <p> \"a\\qb\" }", "invalid escape \\q");
	}

	/** Token texts of literals, numbers, keywords and variables. */
	@Test
	public void lexerTokens() throws Exception {
		Map<String, String> ns = new HashMap<String, String>();
		ns.put("xsd", "http://www.w3.org/2001/XMLSchema#");
		SPARQLLexer lexer = new SPARQLLexer(new StringReader(
				"sElEcT $v { 'a\\tb\\u00e9\\U0001F600' \"x\"@en-GB \"7\"^^xsd:int 5. 1.5e3 .5 true isIRI <= < ?w > }"));
		lexer.setNsPrefixMap(ns);
		List<String> tokens = new ArrayList<String>();
		for (Token t = lexer.nextToken(); t.getType() != Token.EOF_TYPE; t = lexer.nextToken()) {
			String s = SPARQLParser._tokenNames[t.getType()];
			if (t instanceof LiteralToken) {
				LiteralToken l = (LiteralToken) t;
				s += "[" + l.getLexical() + "|" + l.getLanguage() + "|" + l.getDatatype() + "]";
			} else {
				s += "(" + t.getText() + ")";
			}
			tokens.add(s);
		}
		assertEquals("[SELECT(sElEcT), VAR(v), LBRACE({), RDF_LITERAL[a\tb\u00e9\uD83D\uDE00||null],"
				+ " RDF_LITERAL[x|en-GB|null], RDF_LITERAL[7||http://www.w3.org/2001/XMLSchema#int],"
				+ " INTEGER(5), DOT(.), FLOATING_POINT(1.5e3), FLOATING_POINT(.5),"
				+ " RDF_LITERAL[true||http://www.w3.org/2001/XMLSchema#boolean], ISIRI(isIRI), LET(<=), LT(<),"
				+ " VAR(w), GT(>), RBRACE(})]", tokens.toString());
	}

	private static void assertSyntaxError(String query, String message) {
		try {
			engine.parse(query);
			fail(query);
		} catch (SORException e) {
			assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains(message));
		}
	}
}
