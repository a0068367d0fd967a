/*
 * Checks that a version pins queries to the graph as it stood at the version's timestamp. The
 * helper women runs one type query through an engine bound to a version, or to none for the
 * current state, and returns the sorted subjects. The test adds and deletes type assertions after
 * v1 and compares the views.
 */
package com.ibm.iodt.sor;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.ibm.iodt.sor.element.Version;
import com.ibm.iodt.sor.query.SPARQLResultSet;

public class VersionRulesTest {
	static final String NS = TestStore.NS, G = TestStore.GRAPH;

	static List<String> women(Version v) throws Exception {
		SPARQLQueryEngine q = new SPARQLQueryEngine("default", v, G);
		SPARQLResultSet rs = q.getSPARQLResultSet("SELECT ?x WHERE { ?x a <" + NS + "Woman> }");
		List<String> out = new ArrayList<String>();
		while (rs.next())
			out.add(rs.getString("x"));
		rs.close();
		q.close();
		java.util.Collections.sort(out);
		return out;
	}

	@Test
	public void versionSeesTheGraphAsOfItsTime() throws Exception {
		OntologyStoreManager m = TestStore.install("versionrules");
		assertTrue(m.addTypeOfAssertion(NS + "ann", NS + "Woman", G));
		assertTrue(m.addTypeOfAssertion(NS + "eve", NS + "Woman", G));
		Version v1 = m.createVersion("v1");
		assertTrue(m.addTypeOfAssertion(NS + "bea", NS + "Woman", G));
		assertTrue(m.deleteTypeOfAssertion(NS + "eve", NS + "Woman", G));
		assertTrue(m.addClass(NS + "Later", G));

		assertEquals(Arrays.asList(NS + "ann", NS + "eve"), women(m.getVersion("v1")));
		assertEquals(Arrays.asList(NS + "ann", NS + "bea"), women(null));
		// A version built from a timestamp alone, 60 seconds before v1, predates both adds and
		// sees no women.
		assertEquals(Arrays.asList(), women(m.createVersion(v1.getTimestamp() - 60000)));
		// the same through the version argument of getSPARQLResultSet
		SPARQLQueryEngine q = new SPARQLQueryEngine("default", G);
		// The version can also go as the second argument of getSPARQLResultSet. The doubled
		// pattern still gives one row per woman, two at v1.
		SPARQLResultSet rs = q.getSPARQLResultSet("SELECT ?x WHERE { ?x a <" + NS + "Woman> . ?x a <" + NS + "Woman> }", v1);
		int n = 0;
		while (rs.next())
			n++;
		assertEquals(2, n);
		q.close();

		// A null version checks the current state. Later was added after v1, so v1 does not have
		// it.
		assertTrue(m.checkTermByURI(NS + "Later", G, null));
		assertFalse(m.checkTermByURI(NS + "Later", G, "v1"));
		assertTrue(m.checkTermByURI(NS + "Woman", G, "v1"));
		m.close();
	}
}
