/*
 * Checks the terminology lookups of SPARQLQueryEngine against one store that holds the
 * univ-bench-lite TBox in graph G and one department's individuals in graph D0. The store is
 * installed and loaded once for the class, while each test gets a fresh engine with inference
 * turned off. The concepts helper drains a result set into a sorted list of names with NS cut off,
 * so the assertions do not depend on row order. The versions test also loads a third graph,
 * creates versions and deletes an assertion, so it changes the shared store for any test that runs
 * after it.
 */
package com.ibm.iodt.sor;

import static org.junit.Assert.*;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.iodt.sor.element.Timestamp;
import com.ibm.iodt.sor.element.Version;
import com.ibm.iodt.sor.query.SPARQLResultSet;

/** Terminology queries over the univ-bench-lite TBox and one department in its own graph. */
public class TerminologyQueryTest {
	static final String NS = TestStore.NS, G = TestStore.GRAPH;
	static final String D0 = "http://store.example/sor/dept0";
	static final String DEPT0 = "http://www.Department0.University0.example";
	/**
	 * PROF0 and STUD0 are individuals of the department file; the timestamp test uses them as
	 * subjects of its stored assertions.
	 */
	static final String PROF0 = DEPT0 + "/FullProfessor0", STUD0 = DEPT0 + "/GraduateStudent0";

	static OntologyStoreManager m;
	SPARQLQueryEngine e;

	@BeforeClass
	public static void load() throws Exception {
		m = TestStore.install("terminology");
		// Both loads skip the consistency check. The department goes into its own graph D0, so
		// graph-scoped lookups can tell TBox terms from the terms its individuals use.
		m.loadOWLDocument(TestStore.TBOX, false, G, OntologyStoreManager.WITHOUT_CHECK_CONSISTENCY);
		m.loadOWLDocument("testcases/dataset/abox/1-ub-lite-univ0-dept0.owl", true, D0, OntologyStoreManager.WITHOUT_CHECK_CONSISTENCY);
	}

	@AfterClass
	public static void closeStore() throws Exception {
		m.close();
	}

	@Before
	public void open() throws Exception {
		e = new SPARQLQueryEngine("default");
		// With inference off, each expected list holds only what the loaded files state.
		e.setInference(false);
	}

	@After
	public void close() throws Exception {
		e.close();
	}

	/** The sorted values of ?x, with the namespace cut off. */
	static List<String> concepts(SPARQLResultSet rs) throws Exception {
		List<String> result = new ArrayList<String>();
		while (rs.next())
			result.add(rs.getString("x").replace(NS, ""));
		rs.close();
		Collections.sort(result);
		return result;
	}

	@Test
	public void findsConceptByLabel() throws Exception {
		assertEquals(Arrays.asList("Woman"), concepts(e.getConceptsWithDescription(
				Arrays.asList(SPARQLQueryEngine.RDFS_LABEL), Arrays.asList("Artist"), SPARQLQueryEngine.MUST)));
	}

	@Test
	public void descriptionTermsMustAndShould() throws Exception {
		List<Integer> comment = Arrays.asList(SPARQLQueryEngine.RDFS_COMMENT);
		// With MUST, every term ("Comment" and "class") must occur in the comment. With SHOULD one
		// term is enough, so "Woman" and "students" match both classes under SHOULD but match none
		// under MUST.
		assertEquals(Arrays.asList("Student", "Woman"), concepts(e.getConceptsWithDescription(
				comment, Arrays.asList("Comment", "class"), SPARQLQueryEngine.MUST)));
		assertEquals(Arrays.asList("Student", "Woman"), concepts(e.getConceptsWithDescription(
				comment, Arrays.asList("Woman", "students"), SPARQLQueryEngine.SHOULD)));
		assertEquals(Arrays.asList(), concepts(e.getConceptsWithDescription(
				comment, Arrays.asList("Woman", "students"), SPARQLQueryEngine.MUST)));
		// every description type must match: Student has no label
		assertEquals(Arrays.asList("Woman"), concepts(e.getConceptsWithDescription(
				Arrays.asList(SPARQLQueryEngine.RDFS_LABEL, SPARQLQueryEngine.RDFS_COMMENT), Arrays.asList("o"), SPARQLQueryEngine.MUST)));
		// The optional last argument scopes the search to one graph; here it is passed in angle
		// brackets. The same kind of lookup scoped to D0 below is expected to find nothing.
		assertEquals(Arrays.asList("Woman"), concepts(e.getConceptsWithDescription(
				Arrays.asList(SPARQLQueryEngine.RDFS_SEEALSO), Arrays.asList("See", "also"), SPARQLQueryEngine.MUST, "<" + G + ">")));
		assertEquals(Arrays.asList(), concepts(e.getConceptsWithDescription(
				Arrays.asList(SPARQLQueryEngine.RDFS_SEEALSO), Arrays.asList("See"), SPARQLQueryEngine.MUST, D0)));
	}

	@Test
	public void conceptsByRelationshipAndOntology() throws Exception {
		assertEquals(Arrays.asList("ResearchAssistant"), concepts(e.getConceptsWithRelationship(SPARQLQueryEngine.SUBCLASSOF, NS + "GraduateStudent")));
		assertEquals(Arrays.asList("GraduateStudent"), concepts(e.getConceptsWithRelationship(SPARQLQueryEngine.SUPERCLASSOF, NS + "ResearchAssistant")));
		// The third argument scopes the relationship lookup: University's superclass Organization
		// is found in G but not in D0.
		assertEquals(Arrays.asList("Organization"), concepts(e.getConceptsWithRelationship(SPARQLQueryEngine.SUPERCLASSOF, NS + "University", G)));
		assertEquals(Arrays.asList(), concepts(e.getConceptsWithRelationship(SPARQLQueryEngine.SUPERCLASSOF, NS + "University", D0)));

		List<String> all = concepts(e.getConceptsWithOntology(G));
		assertTrue(all.containsAll(Arrays.asList("Woman", "ResearchAssistant", "Course", "Organization")));
		// the department graph holds only the classes its individuals use
		List<String> used = concepts(e.getConceptsWithOntology(D0));
		assertTrue(used.contains("FullProfessor") && !used.contains("Woman"));
		// Roots come back as full URIs rather than through concepts, so they are sorted here and
		// compared with NS in front; owl:Thing is one of the four.
		List<String> roots = e.getRootConceptsOfOntology(G, null);
		Collections.sort(roots);
		assertEquals(Arrays.asList(NS + "Course", NS + "Organization", NS + "Person", "http://www.w3.org/2002/07/owl#Thing"), roots);

		// An array of graphs is returned: a TBox class is found in G, an individual in D0, and an
		// unknown URI gives an empty array, whose length is read.
		assertEquals(Arrays.asList(G), Arrays.asList(e.getOntologyWithConcept(NS + "Woman")));
		assertEquals(Arrays.asList(D0), Arrays.asList(e.getOntologyWithConcept(PROF0)));
		assertEquals(0, e.getOntologyWithConcept(NS + "Nothing").length);
	}

	@Test
	public void versionsTimestampsAndTerms() throws Exception {
		String g = "http://store.example/sor/timed";
		// The department file goes into a graph of its own, so the deletion below does not touch
		// D0.
		m.loadOWLDocument("testcases/dataset/abox/1-ub-lite-univ0-dept0.owl", true, g, OntologyStoreManager.WITHOUT_CHECK_CONSISTENCY);
		// The pause keeps the versions at a later millisecond than the load.
		Thread.sleep(10);
		Version v = m.createVersion("release-1");
		m.createVersion("release-2");
		m.createVersion("draft");
		List<String> names = new ArrayList<String>();
		// The name part "release" picks release-1 and release-2 but not draft.
		ResultSet rs = e.getVersion("release");
		while (rs.next())
			names.add(rs.getString(1));
		rs.close();
		Collections.sort(names);
		assertEquals(Arrays.asList("release-1", "release-2"), names);

		assertTrue(e.checkTermByURI(NS + "Woman", G, "release-1"));
		assertFalse(e.checkTermByURI(NS + "Nothing", G, "release-1"));

		Timestamp member = e.getTimestamp(STUD0, NS + "memberOf", DEPT0, g, "release-1");
		assertTrue(member.hstart() <= v.getTimestamp());
		// The literal form takes the lexical value, an empty language and the datatype.
		Timestamp age = e.getTimestamp(PROF0, NS + "age", "50", "", "http://www.w3.org/2001/XMLSchema#integer", g, "release-1");
		assertTrue(age.hstart() <= v.getTimestamp());
		Thread.sleep(10);
		assertTrue(m.deleteObjectRoleAssertion(STUD0, NS + "memberOf", DEPT0, g));
		Timestamp ended = e.getTimestamp(STUD0, NS + "memberOf", DEPT0, g, "release-1");
		assertEquals(member.hstart(), ended.hstart());
		// The deletion keeps the assertion's start and gives it an end after v. Its history as of
		// release-1 is therefore still found.
		assertTrue(ended.hend() > v.getTimestamp());
	}
}
