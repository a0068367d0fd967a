package com.ibm.iodt.sor;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.ibm.iodt.sor.utils.SORException;

public class EditRulesTest {
	static final String NS = TestStore.NS, G = TestStore.GRAPH;

	@Test
	public void editRules() throws Exception {
		OntologyStoreManager m = TestStore.install("editrules");
		assertTrue(m.addIndividual(NS + "ann", G));
		assertTrue(m.addClass(NS + "Woman", G));

		// deletes of facts that are not there change nothing
		assertFalse(m.deleteClass(NS + "Absent", G));
		assertFalse(m.deleteIndividual(NS + "nobody", G));
		assertFalse(m.deleteTypeOfAssertion(NS + "ann", NS + "Woman", G));
		// a term the graph does not hold is refused, and the store stays usable from any thread
		try {
			m.deleteObjectRoleAssertion(NS + "ann", NS + "knows", NS + "bob", G);
			fail();
		} catch (SORException e) {
		}
		try {
			m.deleteClassSubsumption(NS + "Woman", NS + "Absent", G);
			fail();
		} catch (SORException e) {
		}
		FutureTask<String[]> read = new FutureTask<String[]>(() -> m.getAllIndividuals());
		Thread reader = new Thread(read);
		reader.setDaemon(true);
		reader.start();
		assertTrue(Arrays.asList(read.get(20, TimeUnit.SECONDS)).contains(NS + "ann"));

		// a deleted fact can be added again
		assertTrue(m.addTypeOfAssertion(NS + "ann", NS + "Woman", G));
		assertTrue(m.deleteTypeOfAssertion(NS + "ann", NS + "Woman", G));
		assertTrue(m.addTypeOfAssertion(NS + "ann", NS + "Woman", G));
		assertEquals(Arrays.asList(NS + "ann"),
				EditFactsTest.select("SELECT ?x WHERE { ?x a <" + NS + "Woman> }", "x"));
		assertTrue(m.deleteClass(NS + "Woman", G));
		assertTrue(m.addClass(NS + "Woman", G));

		// a typed literal is deleted alone, beside a tagged one of the same property
		String XS = "http://www.w3.org/2001/XMLSchema#string";
		assertTrue(m.addDatatypeRoleAssertion(NS + "ann", NS + "name", "Ann", "", XS, G));
		assertTrue(m.addDatatypeRoleAssertion(NS + "ann", NS + "name", "Annie", "en", null, G));
		assertEquals(Arrays.asList("\"Ann\"^^<" + XS + ">", "\"Annie\"@en"),
				EditFactsTest.select("SELECT ?n WHERE { <" + NS + "ann> <" + NS + "name> ?n } ORDER BY ?n", "n"));
		assertTrue(m.deleteDatatypeRoleAssertion(NS + "ann", NS + "name", "Ann", "", XS, G));
		assertEquals(Arrays.asList("\"Annie\"@en"),
				EditFactsTest.select("SELECT ?n WHERE { <" + NS + "ann> <" + NS + "name> ?n }", "n"));
		m.close();
	}

	@Test
	public void transactionRules() throws Exception {
		OntologyStoreManager m = TestStore.install("txrules");
		assertTrue(m.addObjectRoleAssertion(NS + "ann", NS + "knows", NS + "bob", G));
		// a delete inside a rolled-back transaction leaves the fact
		m.startTransaction();
		assertTrue(m.deleteObjectRoleAssertion(NS + "ann", NS + "knows", NS + "bob", G));
		assertTrue(m.deleteIndividual(NS + "bob", G));
		m.rollback();
		assertEquals(Arrays.asList(NS + "bob"),
				EditFactsTest.select("SELECT ?y WHERE { <" + NS + "ann> <" + NS + "knows> ?y }", "y"));
		assertTrue(Arrays.asList(m.getAllIndividuals()).contains(NS + "bob"));
		// a class added in a rolled-back transaction can be added afterwards
		m.startTransaction();
		assertTrue(m.addClass(NS + "Gone", G));
		m.rollback();
		assertTrue(m.addClass(NS + "Gone", G));
		// a delete inside a committed transaction removes the fact
		m.startTransaction();
		assertTrue(m.deleteObjectRoleAssertion(NS + "ann", NS + "knows", NS + "bob", G));
		m.commit();
		assertEquals(0, EditFactsTest.select("SELECT ?y WHERE { <" + NS + "ann> <" + NS + "knows> ?y }", "y").size());
		// a fact added and deleted in one transaction is gone after commit; one deleted and added
		// again stays
		m.startTransaction();
		assertTrue(m.addObjectRoleAssertion(NS + "ann", NS + "likes", NS + "cat", G));
		assertTrue(m.deleteObjectRoleAssertion(NS + "ann", NS + "likes", NS + "cat", G));
		assertTrue(m.addTypeOfAssertion(NS + "ann", NS + "Woman", G));
		m.commit();
		m.startTransaction();
		assertTrue(m.deleteTypeOfAssertion(NS + "ann", NS + "Woman", G));
		assertTrue(m.addTypeOfAssertion(NS + "ann", NS + "Woman", G));
		m.commit();
		assertEquals(0, EditFactsTest.select("SELECT ?y WHERE { <" + NS + "ann> <" + NS + "likes> ?y }", "y").size());
		assertEquals(Arrays.asList(NS + "ann"),
				EditFactsTest.select("SELECT ?x WHERE { ?x a <" + NS + "Woman> }", "x"));
		// batch mode: rolled-back adds are dropped, committed ones kept
		m.setBatchMode(true);
		m.startTransaction();
		assertTrue(m.addIndividual(NS + "carl", G));
		m.rollback();
		m.startTransaction();
		assertTrue(m.addIndividual(NS + "dora", G));
		m.commit();
		m.setBatchMode(false);
		assertFalse(Arrays.asList(m.getAllIndividuals()).contains(NS + "carl"));
		assertTrue(Arrays.asList(m.getAllIndividuals()).contains(NS + "dora"));
		m.close();
	}
}
