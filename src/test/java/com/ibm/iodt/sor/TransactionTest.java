package com.ibm.iodt.sor;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class TransactionTest {
	static final String NS = TestStore.NS, G = TestStore.GRAPH;

	@Test
	public void rollbackDropsAndCommitKeeps() throws Exception {
		OntologyStoreManager m = TestStore.install("transaction");
		m.startTransaction();
		assertTrue(m.addClass(NS + "Gone", G));
		assertTrue(m.addIndividual(NS + "gone", G));
		assertTrue(m.addTypeOfAssertion(NS + "gone", NS + "Gone", G));
		m.rollback();
		assertFalse(Arrays.asList(m.getAllClasses()).contains(NS + "Gone"));
		assertFalse(Arrays.asList(m.getAllIndividuals()).contains(NS + "gone"));
		assertFalse(Arrays.asList(m.getAllNamedGraphs()).contains(G)); // created in the transaction

		m.startTransaction();
		assertTrue(m.addClass(NS + "Kept", G));
		assertTrue(m.addIndividual(NS + "kept", G));
		assertTrue(m.addTypeOfAssertion(NS + "kept", NS + "Kept", G));
		m.commit();
		assertTrue(Arrays.asList(m.getAllClasses()).contains(NS + "Kept"));
		assertTrue(Arrays.asList(m.getAllIndividuals()).contains(NS + "kept"));
		assertEquals(Arrays.asList(NS + "kept"),
				EditFactsTest.select("SELECT ?x WHERE { ?x a <" + NS + "Kept> }", "x"));
		m.close();
	}

	@Test
	public void batchModeLoads() throws Exception {
		OntologyStoreManager m = TestStore.install("batchmode");
		m.setBatchMode(true);
		assertTrue(m.getBatchMode());
		assertTrue(m.loadOWLDocument(TestStore.TBOX, false, G, OntologyStoreManager.WITHOUT_CHECK_CONSISTENCY));
		List<String> classes = Arrays.asList(m.getAllClasses());
		assertTrue(classes.contains(NS + "Woman"));
		m.setBatchMode(false);
		assertFalse(m.getBatchMode());
		m.close();
	}
}
