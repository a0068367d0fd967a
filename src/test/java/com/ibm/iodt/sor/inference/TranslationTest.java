/*
 * Each test builds a Pellet KnowledgeBase by its own route and hands it to check, which holds all
 * the shared expectations. check asserts that the knowledge base is consistent, then runs through
 * the SUBSUMED and TYPES tables, and adds two subsumptions that must not hold. The store test
 * installs a fresh database and loads the file before it translates, and it closes the manager at
 * the end.
 */
package com.ibm.iodt.sor.inference;

import static org.junit.Assert.*;

import com.ibm.iodt.sor.OntologyStoreManager;
import com.ibm.iodt.sor.TestStore;

import java.io.File;

import org.eclipse.eodm.owl.OWLOntology;
import org.eclipse.eodm.owl.resource.parser.impl.OWLDocumentImpl;
import org.eclipse.eodm.owl.resource.parser.impl.OWLParserImpl;
import org.junit.Test;
import org.mindswap.pellet.KnowledgeBase;
import org.mindswap.pellet.utils.ATermUtils;

/**
 * Restrictions, enumerations, inverse and datatype properties reach Pellet intact, both from a
 * parsed model (Eodm2KbTranslator, PelletTermTranslator) and from the store (PelletLoader through
 * EodmLoader and EodmTermTranslator).
 */
public class TranslationTest {
	static final String FILE = "src/test/resources/constructs.owl";
	static final String C = "http://constructs.example/c#";
	/**
	 * Each pair is {subclass, superclass} as local names under C. SomeInt and HasD appear in both
	 * directions, so the translation must make those two classes equivalent.
	 */
	static final String[][] SUBSUMED = { { "AllB", "AllA" }, { "Exactly3", "Min2" }, { "Max0", "Max1" },
			{ "HasI", "SomeP" }, { "One", "Two" }, { "Parent", "Good" }, { "SomeInt", "HasD" },
			{ "HasD", "SomeInt" }, { "Five", "SomeInt" }, { "Sized", "Small" } };
	/**
	 * Each pair is {individual, class}; y alone must belong to four classes at once.
	 */
	static final String[][] TYPES = { { "x", "Good" }, { "y", "SomeInt" }, { "y", "Small" }, { "y", "HasD" }, { "y", "Sized" } };

	static void check(KnowledgeBase kb) {
		assertTrue(kb.isConsistent());
		for (String[] s : SUBSUMED) {
			// Satisfiability is asserted first because an unsatisfiable class is a subclass of
			// everything, which would let the subsumption check below pass for the wrong reason.
			assertTrue(s[0], kb.isSatisfiable(ATermUtils.makeTermAppl(C + s[0])));
			assertTrue(s[0] + " < " + s[1], kb.isSubClassOf(ATermUtils.makeTermAppl(C + s[0]), ATermUtils.makeTermAppl(C + s[1])));
		}
		// The reverse directions must fail, so Min2 and Exactly3, or Max1 and Max0, cannot have
		// been collapsed into equivalent classes.
		assertFalse(kb.isSubClassOf(ATermUtils.makeTermAppl(C + "Min2"), ATermUtils.makeTermAppl(C + "Exactly3")));
		assertFalse(kb.isSubClassOf(ATermUtils.makeTermAppl(C + "Max1"), ATermUtils.makeTermAppl(C + "Max0")));
		for (String[] t : TYPES)
			assertTrue(t[0] + " : " + t[1], kb.isType(ATermUtils.makeTermAppl(C + t[0]), ATermUtils.makeTermAppl(C + t[1])));
	}

	@Test
	public void parsedModel() throws Exception {
		OWLOntology ontology = new OWLParserImpl().parseOWLDocument(new OWLDocumentImpl(new File(FILE).getAbsolutePath(), null, true));
		check(KnowledgeBaseUtil.translate(ontology, true));
	}

	@Test
	public void storedGraph() throws Exception {
		OntologyStoreManager m = TestStore.install("translation");
		// The load skips the store's own consistency check, so the only reasoning is Pellet's,
		// inside check.
		assertTrue(m.loadOWLDocument(FILE, false, TestStore.GRAPH, OntologyStoreManager.WITHOUT_CHECK_CONSISTENCY));
		// The knowledge base is read from the store named "default", limited to the single graph
		// the file was just loaded into.
		check(KnowledgeBaseUtil.translate("default", new String[] { TestStore.GRAPH }, true));
		m.close();
	}
}
