/*
 * Exercises transactions and batch mode of OntologyStoreManager, each test on a freshly installed
 * Derby database of its own. Changes made between startTransaction and rollback must vanish,
 * including the named graph that the first add created. Changes made before commit must be visible
 * both through the manager and through a SPARQL query. The last test checks that calls which
 * throw, or adds which return false, leave the store readable from another thread and keep nothing
 * a failed call staged.
 */
package com.ibm.iodt.sor;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import com.ibm.iodt.sor.rule.ClassTuple;
import com.ibm.iodt.sor.rule.Rule;
import com.ibm.iodt.sor.rule.RuleSet;
import com.ibm.iodt.sor.rule.Term;
import com.ibm.iodt.sor.utils.SORException;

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
		// G did not exist before this transaction, so the rollback removes the graph entry as
		// well.
		assertFalse(Arrays.asList(m.getAllNamedGraphs()).contains(G)); // created in the transaction

		m.startTransaction();
		assertTrue(m.addClass(NS + "Kept", G));
		assertTrue(m.addIndividual(NS + "kept", G));
		assertTrue(m.addTypeOfAssertion(NS + "kept", NS + "Kept", G));
		m.commit();
		assertTrue(Arrays.asList(m.getAllClasses()).contains(NS + "Kept"));
		assertTrue(Arrays.asList(m.getAllIndividuals()).contains(NS + "kept"));
		// The committed type assertion is also found by a separate SPARQL query.
		assertEquals(Arrays.asList(NS + "kept"),
				EditFactsTest.select("SELECT ?x WHERE { ?x a <" + NS + "Kept> }", "x"));
		m.close();
	}

	@Test
	public void batchModeLoads() throws Exception {
		OntologyStoreManager m = TestStore.install("batchmode");
		m.setBatchMode(true);
		assertTrue(m.getBatchMode());
		// The load runs while batch mode is on, and its classes must be listed before the flag is
		// cleared.
		assertTrue(m.loadOWLDocument(TestStore.TBOX, false, G, OntologyStoreManager.WITHOUT_CHECK_CONSISTENCY));
		List<String> classes = Arrays.asList(m.getAllClasses());
		assertTrue(classes.contains(NS + "Woman"));
		m.setBatchMode(false);
		assertFalse(m.getBatchMode());
		m.close();
	}

	/** A refused call, or an add of what is there, ends the transaction it opened: other threads go on, and nothing it staged is kept. */
	@Test
	public void refusedCallEndsItsTransaction() throws Exception {
		OntologyStoreManager m = TestStore.install("refused");
		String z = "http://z.example/", other = "http://store.example/sor/other";
		try {
			// The literal "abc" is typed xsd:integer, so the store refuses it with SORException.
			m.addTriple("<" + z + "max> <" + z + "age> \"abc\"^^<http://www.w3.org/2001/XMLSchema#integer> .", G);
			fail("not an integer");
		} catch (SORException e) {
		}
		try {
			// A triple without an object fails with some exception. Its graph "other" must not
			// exist afterwards.
			m.addTriple("<" + z + "max> <" + z + "knows> .", other);
			fail("no object");
		} catch (Exception e) {
		}
		Rule rule = new Rule(z + "r");
		rule.setHead(new ClassTuple(Term.newVariableTerm("x"), NS + "Person", true));
		rule.setBody(new ClassTuple(Term.newVariableTerm("x"), NS + "Student", false));
		assertTrue(m.addRule(rule));
		RuleSet set = new RuleSet(z + "set");
		set.addRule(z + "r");
		assertTrue(m.addRuleSet(set));
		// A rule that a rule set names cannot be removed, and the rule stays.
		try {
			m.removeRule(z + "r");
			fail("the rule of a rule set was removed");
		} catch (SORException e) {
		}
		assertTrue(m.addClass(NS + "Kept", G));
		// Adding an existing class or individual again returns false instead of throwing.
		assertFalse(m.addClass(NS + "Kept", G));
		assertTrue(m.addIndividual(z + "ann", G));
		assertFalse(m.addIndividual(z + "ann", G));
		// The read runs on another thread and must finish within 30 seconds. It counts one
		// individual, ann.
		assertEquals(1, CompletableFuture.supplyAsync(() -> {
			try {
				return m.getAllIndividuals().length;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}).get(30, TimeUnit.SECONDS).intValue());
		assertFalse(Arrays.asList(m.getAllNamedGraphs()).contains(other));
		assertNotNull(m.getRule(z + "r"));
		m.close();
	}
}
