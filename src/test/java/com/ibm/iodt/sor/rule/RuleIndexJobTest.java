/*
 * Holds the fixtures and query helpers that the other rule-index tests import statically. load
 * installs a fresh database and fills one graph with the TBox and one department's ABox. It then
 * adds an extra organisation edge and registers rule r1 inside a rule set. Each query helper runs
 * a single inferencing SPARQL query and collects the ?x bindings. The tests create an index, edit
 * facts, check that derived answers appear and disappear with those edits, and finally remove the
 * index.
 */
package com.ibm.iodt.sor.rule;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import com.ibm.iodt.sor.OntologyStoreManager;
import com.ibm.iodt.sor.SPARQLQueryEngine;
import com.ibm.iodt.sor.TestStore;
import com.ibm.iodt.sor.query.SPARQLResultSet;

/** A rule index on one graph, kept up to date by later edits, then removed. */
public class RuleIndexJobTest {
	static final String NS = TestStore.NS;
	static final String G = TestStore.GRAPH;
	/**
	 * URI of the rule set that load registers, containing only r1.
	 */
	static final String SET = "http://rules.example/r#set";
	static final String D0 = "http://www.Department0.University0.example";
	static final String GS0 = D0 + "/GraduateStudent0";
	static final String FP0 = D0 + "/FullProfessor0";
	static final String U0 = "http://www.University0.example";
	/**
	 * load places Group0 under D0, so Group0 reaches U0 only through D0's own subOrganizationOf
	 * edge.
	 */
	static final String GROUP = "http://www.Group0.example";

	static OntologyStoreManager load(String db) throws Exception {
		OntologyStoreManager m = TestStore.install(db);
		m.loadOWLDocument(TestStore.TBOX, false, G, OntologyStoreManager.WITHOUT_CHECK_CONSISTENCY);
		m.loadOWLDocument("testcases/dataset/abox/1-ub-lite-univ0-dept0.owl", false, G, OntologyStoreManager.WITHOUT_CHECK_CONSISTENCY);
		// This edge gives the chain Group0, D0, U0, which the transitivity checks below rely on.
		m.addObjectRoleAssertion(GROUP, NS + "subOrganizationOf", D0, G);
		// the user rule concludes affiliatedWith, which SPARQL finds only as a declared property
		m.addTriple("<" + NS + "affiliatedWith> <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> <http://www.w3.org/2002/07/owl#ObjectProperty> .", G);
		// The rule is stored before the rule set that names it is added.
		m.addRule(RulesTest.affiliation("http://rules.example/r#r1"));
		RuleSet rs = new RuleSet(SET);
		rs.addRule("http://rules.example/r#r1");
		m.addRuleSet(rs);
		return m;
	}

	static Set<String> select(String sparql) throws Exception {
		SPARQLQueryEngine q = new SPARQLQueryEngine("default", G);
		// Inference is switched on, so answers can include what a rule index derived as well as
		// stored facts.
		q.setInference(true);
		SPARQLResultSet rs = q.getSPARQLResultSet(sparql);
		Set<String> result = new HashSet<String>();
		// Every helper query must bind ?x, the only variable read here.
		while (rs.next())
			result.add(rs.getString("x"));
		rs.close();
		q.close();
		return result;
	}

	static Set<String> persons() throws Exception {
		return select("SELECT ?x WHERE { ?x <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> <" + NS + "Person> }");
	}

	static Set<String> over(String s) throws Exception {
		return select("SELECT ?x WHERE { <" + s + "> <" + NS + "subOrganizationOf> ?x }");
	}

	static Set<String> affiliated(String s) throws Exception {
		return select("SELECT ?x WHERE { <" + s + "> <" + NS + "affiliatedWith> ?x }");
	}

	static Set<String> types(String s) throws Exception {
		return select("SELECT ?x WHERE { <" + s + "> <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> ?x }");
	}

	@Test
	public void createUpdateRemove() throws Exception {
		OntologyStoreManager m = load("ruleindexjob");
		// GS0's Person type, Group0's reach to U0 and FP0's affiliation are all derived rather
		// than stored, so they show that the index is working.
		assertTrue(m.createRuleIndex(SET, G));
		assertTrue(persons().contains(GS0));
		assertTrue(over(GROUP).contains(U0));
		// FP0 works for D0 and D0 is under U0, so r1 concludes affiliatedWith(FP0, U0).
		assertTrue(affiliated(FP0).contains(U0));

		// One new edge at the top of the chain extends both the transitive closure and r1's
		// conclusions without rebuilding the index.
		m.addObjectRoleAssertion(U0, NS + "subOrganizationOf", "http://www.System.example", G);
		assertTrue(over(GROUP).contains("http://www.System.example"));
		assertTrue(affiliated(FP0).contains("http://www.System.example"));
		// Removing the middle edge must retract everything derived through it: the transitive step
		// Group0 to U0 and r1's conclusion for U0.
		m.deleteObjectRoleAssertion(D0, NS + "subOrganizationOf", U0, G);
		assertFalse(over(GROUP).contains(U0));
		assertFalse(affiliated(FP0).contains(U0));

		// After removal the derived answers are gone, so GS0 is no longer found as a Person.
		assertTrue(m.removeRuleIndex(SET, G));
		assertFalse(persons().contains(GS0));
		assertTrue(affiliated(FP0).isEmpty());
		m.close();
	}

	/** hasValue restrictions on a literal or an individual, present at the start or loaded later. */
	@Test
	public void hasValueRules() throws Exception {
		OntologyStoreManager m = TestStore.install("rulehasvalue");
		m.loadOWLDocument("src/test/resources/constructs.owl", false, G, OntologyStoreManager.WITHOUT_CHECK_CONSISTENCY);
		// With a null rule set the index still derives ontology consequences, such as y being
		// Small.
		assertTrue(m.createRuleIndex(null, G));
		String c = "http://constructs.example/c#", w = c + "w";
		assertTrue(types(c + "y").contains(c + "Small"));
		String owl = "<rdf:RDF xmlns:rdf='http://www.w3.org/1999/02/22-rdf-syntax-ns#' xmlns:owl='http://www.w3.org/2002/07/owl#'>"
				+ "<owl:Class rdf:about='#HasJ'><owl:equivalentClass><owl:Restriction><owl:onProperty rdf:resource='#p'/>"
				+ "<owl:hasValue rdf:resource='#j'/></owl:Restriction></owl:equivalentClass></owl:Class>"
				+ "<owl:Class rdf:about='#HasT'><owl:equivalentClass><owl:Restriction><owl:onProperty rdf:resource='#s'/>"
				+ "<owl:hasValue>T</owl:hasValue></owl:Restriction></owl:equivalentClass></owl:Class></rdf:RDF>";
		// These hasValue classes arrive after the index exists, so the index must pick them up.
		// The base URI resolves #p, #s and #j under c.
		m.loadOWLDocument(new ByteArrayInputStream(owl.getBytes("UTF-8")), "http://constructs.example/c", false, G,
				OntologyStoreManager.WITHOUT_CHECK_CONSISTENCY);
		m.addObjectRoleAssertion(w, c + "p", c + "j", G);
		// T is passed with an empty string and null for its other literal fields, and it must
		// still match HasT's plain hasValue T.
		m.addDatatypeRoleAssertion(w, c + "s", "T", "", null, G);
		Set<String> t = types(w);
		assertTrue(t.contains(c + "HasJ"));
		assertTrue(t.contains(c + "HasT"));
		m.close();
	}
}
