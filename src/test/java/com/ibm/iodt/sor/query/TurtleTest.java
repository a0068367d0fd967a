/*
 * Parses Turtle files either into the parser's node tree or into a flat triple list, and checks
 * the shape of the result. parsesManifest walks past the Prefix chain to the first Tuple, then
 * through each blank entry of mf:entries and its linked properties. parsesDataFile renders each
 * triple and marks literals, and the last test writes a broken file into a temporary folder.
 */
package com.ibm.iodt.sor.query;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TurtleTest {
	static final String DIR = "src/test/resources/ttl/";

	@Test
	public void parsesManifest() throws Exception {
		Node node = TTLParser.parseNode(DIR + "manifest.ttl");
		// Prefix declarations form a linked chain ahead of the statements; following next reaches
		// the first statement.
		while (node instanceof Prefix)
			node = ((Prefix) node).next;
		Tuple manifest = (Tuple) node;
		assertEquals("<>", manifest.subject.name);
		// The manifest's first property is skipped, and entries is taken to be its second.
		Property entries = manifest.property.next;
		assertEquals("mf:entries", entries.predicate.name);
		List<String> seen = new ArrayList<String>();
		// Both the object list and each entry's properties are linked chains, so seen collects
		// every predicate/object pair of every entry in file order. That is why two mf:action
		// pairs appear.
		for (NodeList l = entries.object; l != null; l = l.next)
			for (Property p = ((Blank) l.node).property; p != null; p = p.next)
				seen.add(p.predicate.name + " " + name(p.object.node));
		assertEquals("[mf:name q1, mf:action [], mf:result <q1.srx>, rdf:type mf:NegativeSyntaxTest, mf:action <bad.rq>]",
				seen.toString());
	}

	private static String name(Node n) {
		// Any node that is neither Blank nor Literal is cast to Individual, so another node type
		// would throw ClassCastException.
		return n instanceof Blank ? "[]" : n instanceof Literal ? ((Literal) n).name : ((Individual) n).name;
	}

	@Test
	public void parsesDataFile() throws Exception {
		String ns = "http://example.org/ns#", alice = ns + "alice ", xsd = "http://www.w3.org/2001/XMLSchema#";
		List<String> triples = new ArrayList<String>();
		for (Triple t : TTLParser.parseTriple(DIR + "data.ttl"))
			triples.add(t.toString().trim() + (t.isLiteral ? " (literal)" : ""));
		// Bare numbers and booleans get their XSD type from their form: 1.5 becomes decimal, -2
		// integer, +3e2 double and true boolean.
		String[] expected = {
				alice + "http://www.w3.org/1999/02/22-rdf-syntax-ns#type " + ns + "Person",
				alice + ns + "name Alice @en (literal)",
				alice + ns + "name Ali'\u00e7e @fr-CA (literal)",
				alice + ns + "age 30 ^^" + xsd + "integer (literal)",
				alice + ns + "knows _:zmwzmwmwz1",
				"_:zmwzmwmwz1 " + ns + "name Bob\nSmith (literal)",
				alice + ns + "score 1.5 ^^" + xsd + "decimal (literal)",
				alice + ns + "score -2 ^^" + xsd + "integer (literal)",
				alice + ns + "score +3e2 ^^" + xsd + "double (literal)",
				alice + ns + "score true ^^" + xsd + "boolean (literal)" };
		assertEquals(String.join("\n", expected), String.join("\n", triples));
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A syntax error ends in the parser's own exception, not in a NullPointerException. */
	@Test
	public void brokenTextEndsInSyntaxError() throws Exception {
		File file = tmp.newFile("broken.ttl");
		// Four terms before the dot do not form a valid triple.
		Files.write(file.toPath(), "<a> <b> <c> <d> .".getBytes("UTF-8"));
		try {
			TTLParser.parseNode(file.getPath());
			fail("parsed a broken text");
		} catch (Exception e) {
			// The exact message is the parser runtime's text for an unrecoverable error.
			assertEquals("Can't recover from previous error(s)", e.getMessage());
		}
	}
}
