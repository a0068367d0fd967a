/*
 * Checks each add method of OntologyStoreManager against the store's listings and SPARQL queries,
 * then undoes the facts with the matching delete methods and checks after each one that the fact
 * is gone. The select helper runs a query through a fresh SPARQLQueryEngine on the test graph and
 * collects one variable's value per row as strings, closing the result set and the engine before
 * it returns.
 */
package com.ibm.iodt.sor;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.ibm.iodt.sor.query.SPARQLResultSet;

public class EditFactsTest {
	static final String NS = TestStore.NS, G = TestStore.GRAPH;

	/**
	 * Values come back in the order the result set yields its rows, so a comparison against a list
	 * of more than one element would depend on that order.
	 */
	static List<String> select(String sparql, String var) throws Exception {
		// A new engine for each call, on the store named "default" and limited to the test graph
		// G.
		SPARQLQueryEngine q = new SPARQLQueryEngine("default", G);
		SPARQLResultSet rs = q.getSPARQLResultSet(sparql);
		List<String> out = new ArrayList<String>();
		while (rs.next())
			out.add(rs.getString(var));
		rs.close();
		q.close();
		return out;
	}

	@Test
	public void editsFacts() throws Exception {
		OntologyStoreManager m = TestStore.install("editfacts");
		assertTrue(m.addClass(NS + "Person", G));
		// A second add of a class that already exists returns false, so the boolean tells a new
		// fact from a duplicate.
		assertFalse(m.addClass(NS + "Person", G));
		assertTrue(Arrays.asList(m.getAllClasses()).contains(NS + "Person"));
		// Woman has not been added as a class yet; the subsumption is still expected to succeed
		// and its subClassOf triple to be queryable.
		assertTrue(m.addClassSubsumption(NS + "Woman", NS + "Person", G));
		assertEquals(Arrays.asList(NS + "Woman"),
				select("SELECT ?x WHERE { ?x <http://www.w3.org/2000/01/rdf-schema#subClassOf> <" + NS + "Person> }", "x"));
		assertTrue(m.addIndividual(NS + "ann", G));
		assertTrue(Arrays.asList(m.getAllIndividuals()).contains(NS + "ann"));
		assertTrue(m.addTypeOfAssertion(NS + "ann", NS + "Woman", G));
		assertEquals(Arrays.asList(NS + "ann"),
				select("SELECT ?x WHERE { ?x <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> <" + NS + "Woman> }", "x"));
		assertTrue(m.addObjectRoleAssertion(NS + "ann", NS + "knows", NS + "bob", G));
		assertEquals(Arrays.asList(NS + "bob"),
				select("SELECT ?y WHERE { <" + NS + "ann> <" + NS + "knows> ?y }", "y"));
		// An empty language tag and a null datatype are passed, so the value comes back from
		// SPARQL as a plain quoted literal, with no @tag and no ^^type.
		assertTrue(m.addDatatypeRoleAssertion(NS + "ann", NS + "name", "Ann", "", null, G));
		assertEquals(Arrays.asList("\"Ann\""),
				select("SELECT ?n WHERE { <" + NS + "ann> <" + NS + "name> ?n }", "n"));

		// Deletes run in reverse order of the adds: role assertions and the type go before the
		// individual, and the subsumption goes before the class. Each delete is checked by a query
		// that must now return nothing.
		assertTrue(m.deleteDatatypeRoleAssertion(NS + "ann", NS + "name", "Ann", "", null, G));
		assertEquals(0, select("SELECT ?n WHERE { <" + NS + "ann> <" + NS + "name> ?n }", "n").size());
		assertTrue(m.deleteObjectRoleAssertion(NS + "ann", NS + "knows", NS + "bob", G));
		assertEquals(0, select("SELECT ?y WHERE { <" + NS + "ann> <" + NS + "knows> ?y }", "y").size());
		assertTrue(m.deleteTypeOfAssertion(NS + "ann", NS + "Woman", G));
		assertEquals(0, select("SELECT ?x WHERE { ?x <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> <" + NS + "Woman> }", "x").size());
		assertTrue(m.deleteIndividual(NS + "ann", G));
		assertFalse(Arrays.asList(m.getAllIndividuals()).contains(NS + "ann"));
		assertTrue(m.deleteClassSubsumption(NS + "Woman", NS + "Person", G));
		assertEquals(0, select("SELECT ?x WHERE { ?x <http://www.w3.org/2000/01/rdf-schema#subClassOf> <" + NS + "Person> }", "x").size());
		assertTrue(m.deleteClass(NS + "Person", G));
		assertFalse(Arrays.asList(m.getAllClasses()).contains(NS + "Person"));
		m.close();
	}
}
