/*
 * Loads the TBox and one individual, checks the listing and term-lookup methods, and then clears
 * all tables. After clearing, graphs, classes and individuals must be empty while the datatype
 * list keeps its entries, and the store must accept new writes.
 */
package com.ibm.iodt.sor;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class InspectionTest {
	static final String NS = TestStore.NS, G = TestStore.GRAPH;
	static final String XSD = "http://www.w3.org/2001/XMLSchema#";

	@Test
	public void inspectsAndClears() throws Exception {
		OntologyStoreManager m = TestStore.install("inspection");
		assertTrue(m.loadOWLDocument(TestStore.TBOX, false, G, OntologyStoreManager.WITHOUT_CHECK_CONSISTENCY));
		assertTrue(m.addIndividual(NS + "ann", G));
		assertTrue(Arrays.asList(m.getAllNamedGraphs()).contains(G));
		List<String> datatypes = Arrays.asList(m.getAllDatatypes());
		assertTrue(datatypes.contains(XSD + "string"));
		assertTrue(datatypes.contains(XSD + "byte"));
		// checkTermByURI finds both a TBox class and an added individual in graph G, and reports
		// false for a URI never stored.
		assertTrue(m.checkTermByURI(NS + "Woman", G, null));
		assertTrue(m.checkTermByURI(NS + "ann", G, null));
		assertFalse(m.checkTermByURI(NS + "Nothing", G, null));
		m.runStatsOnAllTables();

		m.clearAllTables();
		assertEquals(0, m.getAllNamedGraphs().length);
		assertEquals(0, m.getAllClasses().length);
		assertEquals(0, m.getAllIndividuals().length);
		// Datatypes survive clearAllTables, so 19 are still listed rather than zero.
		assertEquals(19, m.getAllDatatypes().length);
		// the store can be written again after clearing; a new graph holds owl:Thing
		assertTrue(m.addClass(NS + "Again", G));
		// The new class is listed after owl:Thing, which the graph holds again once it is written
		// to.
		assertEquals(Arrays.asList("http://www.w3.org/2002/07/owl#Thing", NS + "Again"),
				Arrays.asList(m.getAllClasses()));
		m.close();
	}
}
