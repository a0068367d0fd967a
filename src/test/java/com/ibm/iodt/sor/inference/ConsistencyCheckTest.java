/*
 * Loads with consistency checks: each inconsistent file must raise SORInconsistenceException and
 * leave classes and individuals exactly as they were. The TBox-level check is given an
 * unsatisfiable class, and the TBox-and-ABox check an individual in two disjoint classes. A
 * consistent ABox must still load afterwards.
 */
package com.ibm.iodt.sor.inference;

import static org.junit.Assert.*;

import com.ibm.iodt.sor.OntologyStoreManager;
import com.ibm.iodt.sor.TestStore;
import com.ibm.iodt.sor.utils.SORInconsistenceException;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Loads with a consistency check refuse an inconsistent ontology and keep the store as it was. */
public class ConsistencyCheckTest {

	@Test
	public void checkedLoads() throws Exception {
		OntologyStoreManager m = TestStore.install("consistency");
		assertTrue(m.loadOWLDocument(TestStore.TBOX, false, TestStore.GRAPH, OntologyStoreManager.CHECK_CONSISTENCY_WITH_TBOX));
		assertTrue(m.loadOWLDocument("src/test/resources/disjoint.owl", false, TestStore.GRAPH,
				OntologyStoreManager.CHECK_CONSISTENCY_WITH_TBOX));
		// The snapshot is taken after the two accepted loads, to be compared after the refused
		// ones.
		List<String> classes = Arrays.asList(m.getAllClasses());
		List<String> individuals = Arrays.asList(m.getAllIndividuals());
		try {
			m.loadOWLDocument("src/test/resources/unsatisfiable.owl", false, TestStore.GRAPH,
					OntologyStoreManager.CHECK_CONSISTENCY_WITH_TBOX);
			fail("unsatisfiable class accepted");
		} catch (SORInconsistenceException e) {
		}
		try {
			m.loadOWLDocument("src/test/resources/clash-abox.owl", true, TestStore.GRAPH,
					OntologyStoreManager.CHECK_CONSISTENCY_WITH_TBOX_ABOX);
			fail("individual of two disjoint classes accepted");
		} catch (SORInconsistenceException e) {
		}
		assertEquals(classes, Arrays.asList(m.getAllClasses()));
		assertEquals(individuals, Arrays.asList(m.getAllIndividuals()));
		// The store still accepts a consistent load after the refusals.
		assertTrue(m.loadOWLDocument("testcases/dataset/abox/1-ub-lite-univ0.owl", true, TestStore.GRAPH,
				OntologyStoreManager.CHECK_CONSISTENCY_WITH_TBOX_ABOX));
		assertTrue(Arrays.asList(m.getAllIndividuals()).contains("http://www.University0.example"));
		m.close();
	}
}
