/*
 * Loads an N-Triples file and a prefixed triple file into fresh store graphs, then reads them back
 * through the manager's class, property and individual listings and through SPARQL. The first test
 * also adds single lines with addTriple, and shows that a failing file leaves none of its triples
 * behind. Each test installs its own database and closes its query engine before the manager.
 */
package com.ibm.iodt.sor.nt;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.ibm.iodt.sor.OntologyStoreManager;
import com.ibm.iodt.sor.utils.SORException;
import com.ibm.iodt.sor.SPARQLQueryEngine;
import com.ibm.iodt.sor.TestStore;
import com.ibm.iodt.sor.query.SPARQLResultSet;

public class NTripleLoadTest {
	static final String P = "http://ex.org/p#";

	@Test
	public void loadsNTriplesAndLines() throws Exception {
		OntologyStoreManager m = TestStore.install("ntload");
		assertTrue(m.loadNTriple("src/test/resources/nt/facts.nt", TestStore.GRAPH));
		// The listings come back as arrays; wrapping them as lists gives contains and containsAll.
		List<String> classes = Arrays.asList(m.getAllClasses());
		List<String> props = Arrays.asList(m.getAllProperties());
		List<String> inds = Arrays.asList(m.getAllIndividuals());
		assertTrue(classes.contains(P + "Person"));
		assertTrue(props.containsAll(Arrays.asList(P + "knows", P + "name", P + "age")));
		assertTrue(inds.containsAll(Arrays.asList(P + "alice", P + "bob")));

		SPARQLQueryEngine q = new SPARQLQueryEngine("default", TestStore.GRAPH);
		// Both patterns share the subject alice, so a single row carries her name and her age
		// together.
		SPARQLResultSet rs = q.getSPARQLResultSet("SELECT ?n ?a WHERE { <" + P + "alice> <" + P + "name> ?n . <"
				+ P + "alice> <" + P + "age> ?a }");
		assertTrue(rs.next());
		// Literals come back in N-Triples form, keeping the language tag or the datatype.
		assertEquals("\"Alice\"@en-GB", rs.getString("n"));
		assertEquals("\"30\"^^<http://www.w3.org/2001/XMLSchema#integer>", rs.getString("a"));
		q.close();

		// one line added, a blank node skipped; a malformed line is an SORException
		assertTrue(m.addTriple("<" + P + "carol> <" + P + "knows> <" + P + "alice> .", TestStore.GRAPH));
		// A blank-node subject raises no error; addTriple returns false and the graph is
		// unchanged.
		assertFalse(m.addTriple("_:b <" + P + "knows> <" + P + "alice> .", TestStore.GRAPH));
		assertTrue(Arrays.asList(m.getAllIndividuals()).contains(P + "carol"));
		try {
			m.addTriple("<" + P + "carol> <" + P + "knows> .", TestStore.GRAPH);
			fail();
		} catch (SORException e) {
		}
		// a file with a malformed second line fails as a whole and is rolled back
		try {
			m.loadNTriple("src/test/resources/nt/bad.nt", TestStore.GRAPH);
			fail();
		} catch (SORException e) {
		}
		// The rollback is checked through the individual list: dan must be absent after the failed
		// load.
		assertFalse(Arrays.asList(m.getAllIndividuals()).contains(P + "dan"));
		m.close();
	}

	@Test
	public void loadsPrefixedTripleFile() throws Exception {
		OntologyStoreManager m = TestStore.install("ntprefix");
		assertTrue(m.loadTriple("http://ex.org/q#", "src/test/resources/nt/prefixed.txt", TestStore.GRAPH));
		assertTrue(Arrays.asList(m.getAllClasses()).contains("http://ex.org/q#Person"));
		assertTrue(Arrays.asList(m.getAllProperties()).containsAll(
				Arrays.asList("http://ex.org/q#knows", "http://ex.org/q#nick")));
		assertTrue(Arrays.asList(m.getAllIndividuals()).containsAll(
				Arrays.asList("http://ex.org/q#dave", "http://ex.org/q#erin")));
		SPARQLQueryEngine q = new SPARQLQueryEngine("default", TestStore.GRAPH);
		SPARQLResultSet rs = q.getSPARQLResultSet("SELECT ?n WHERE { <http://ex.org/q#dave> <http://ex.org/q#nick> ?n }");
		assertTrue(rs.next());
		// A plain literal comes back quoted, with neither a tag nor a datatype.
		assertEquals("\"Dee\"", rs.getString("n"));
		q.close();
		m.close();
	}
}
