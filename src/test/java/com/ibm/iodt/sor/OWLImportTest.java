/*
 * Loads OWL documents into the store in several ways and checks the resulting classes, properties,
 * individuals and named graphs. Documents come from a path, a stream or a parsed EODM model, with
 * or without a target graph, and in pure-ABox mode. The set helper filters store listings down to
 * the test namespace so that built-in terms do not disturb comparisons, and ub builds expected
 * sets in that namespace. abox wraps an RDF/XML body in a root element that declares the rdf,
 * rdfs, owl and ub prefixes, and select collects one SPARQL variable over the test graph. Further
 * tests check that a failed load leaves nothing behind and that an ABox takes term kinds from its
 * graph.
 */
package com.ibm.iodt.sor;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import com.ibm.iodt.sor.query.SPARQLResultSet;
import com.ibm.iodt.sor.utils.SORException;

import org.eclipse.eodm.owl.OWLOntology;
import org.eclipse.eodm.owl.resource.parser.impl.OWLDocumentImpl;
import org.eclipse.eodm.owl.resource.parser.impl.OWLParserImpl;
import org.junit.Test;

public class OWLImportTest {
	static final String ABOX = "testcases/dataset/abox/";
	static final String ONTOLOGY = "http://univ-bench.example/univ-bench-lite.owl";
	static final String DEPT0 = "http://www.Department0.University0.example";
	static final int NO_CHECK = OntologyStoreManager.WITHOUT_CHECK_CONSISTENCY;

	/** The values in the test namespace (the store also lists owl:Thing, annotation properties, anonymous classes). */
	static Set<String> set(String[] values) {
		Set<String> s = new HashSet<String>();
		// Null entries are skipped before startsWith is called, and duplicates collapse because
		// the result is a set.
		for (String v : values)
			if (v != null && v.startsWith(TestStore.NS))
				s.add(v);
		return s;
	}

	static Set<String> ub(String... names) {
		Set<String> s = new HashSet<String>();
		for (String n : names)
			s.add(TestStore.NS + n);
		return s;
	}

	/**
	 * The classes and properties the TBox declares, compared as sets so that listing order is
	 * ignored.
	 */
	static final Set<String> CLASSES = ub("Organization", "University", "Department", "Person", "Woman", "Man",
			"Employee", "Faculty", "Professor", "FullProfessor", "Chair", "Student", "GraduateStudent",
			"ResearchAssistant", "Course");
	static final Set<String> PROPERTIES = ub("worksFor", "headOf", "memberOf", "member", "subOrganizationOf",
			"takesCourse", "name", "age");

	/** A file and then a stream into one graph give what the documents declare. */
	@Test
	public void loadsFileAndStream() throws Exception {
		OntologyStoreManager m = TestStore.install("owlimport");
		assertTrue(m.loadOWLDocument(TestStore.TBOX, false, TestStore.GRAPH, NO_CHECK));
		assertEquals(CLASSES, set(m.getAllClasses()));
		assertEquals(PROPERTIES, set(m.getAllProperties()));
		// The stream form takes the document's base URI as its second argument.
		try (InputStream in = new FileInputStream(ABOX + "1-ub-lite-univ0-dept0.owl")) {
			assertTrue(m.loadOWLDocument(in, "http://www.Department0.University0.example/dept0.owl", false,
					TestStore.GRAPH, NO_CHECK));
		}
		// The four department individuals and University0 are expected, and no others, as an exact
		// set.
		assertEquals(new HashSet<String>(Arrays.asList(DEPT0, DEPT0 + "/FullProfessor0",
				DEPT0 + "/GraduateStudent0", DEPT0 + "/Course0", "http://www.University0.example")),
				new HashSet<String>(Arrays.asList(m.getAllIndividuals())));
		// Loading the ABox into the same graph leaves the class and property sets unchanged.
		assertEquals(CLASSES, set(m.getAllClasses()));
		assertEquals(PROPERTIES, set(m.getAllProperties()));
		m.close();
	}

	/** Without a graph: the ontology URI of each document is its graph. */
	@Test
	public void loadsIntoOntologyGraph() throws Exception {
		OntologyStoreManager m = TestStore.install("owlimportnograph");
		// Without a graph argument, each document goes into a graph named by its ontology URI.
		// That gives the TBox's ONTOLOGY graph and, for the stream, the dept0.owl URI, so exactly
		// these two graphs are listed.
		assertTrue(m.loadOWLDocument(TestStore.TBOX, false, NO_CHECK));
		try (InputStream in = new FileInputStream(ABOX + "1-ub-lite-univ0-dept0.owl")) {
			assertTrue(m.loadOWLDocument(in, "http://www.Department0.University0.example/dept0.owl", false, NO_CHECK));
		}
		assertEquals(new HashSet<String>(Arrays.asList(ONTOLOGY, DEPT0 + "/dept0.owl")),
				new HashSet<String>(Arrays.asList(m.getAllNamedGraphs())));
		assertEquals(CLASSES, set(m.getAllClasses()));
		assertTrue(Arrays.asList(m.getAllIndividuals()).contains(DEPT0 + "/FullProfessor0"));
		m.close();
	}

	/** From a model the parser built: the same content, in the given graph or the ontology's. */
	@Test
	public void loadsEODMModel() throws Exception {
		OntologyStoreManager m = TestStore.install("owlimporteodm");
		// The model is parsed outside the store, so this test exercises loadEODMModel apart from
		// the store's own document reading.
		OWLOntology tbox = new OWLParserImpl().parseOWLDocument(new OWLDocumentImpl(TestStore.TBOX, null, true));
		assertTrue(m.loadEODMModel(tbox, false, TestStore.GRAPH, NO_CHECK));
		assertEquals(CLASSES, set(m.getAllClasses()));
		assertEquals(PROPERTIES, set(m.getAllProperties()));
		OWLOntology dept0 = new OWLParserImpl().parseOWLDocument(
				new OWLDocumentImpl(ABOX + "1-ub-lite-univ0-dept0.owl", null, true));
		// With no graph given, this model lands in the graph named by its ontology URI, like the
		// document loads above.
		assertTrue(m.loadEODMModel(dept0, false, NO_CHECK));
		assertTrue(Arrays.asList(m.getAllNamedGraphs()).contains(DEPT0 + "/dept0.owl"));
		assertTrue(Arrays.asList(m.getAllIndividuals()).contains(DEPT0 + "/GraduateStudent0"));
		m.close();
	}

	/** A pure-ABox load skips the main ontology's TBox and keeps its individuals. */
	@Test
	public void pureAboxSkipsTBox() throws Exception {
		OntologyStoreManager m = TestStore.install("owlimportpure");
		// With the pure-ABox flag true, the TBox document adds no classes or properties in the
		// test namespace.
		assertTrue(m.loadOWLDocument(TestStore.TBOX, true, TestStore.GRAPH, NO_CHECK));
		assertEquals(new HashSet<String>(), set(m.getAllClasses()));
		assertEquals(new HashSet<String>(), set(m.getAllProperties()));
		assertTrue(m.loadOWLDocument(ABOX + "1-ub-lite-univ0.owl", true, TestStore.GRAPH, NO_CHECK));
		// Compared as a list, so University0 must be the one and only individual.
		assertEquals(Arrays.asList("http://www.University0.example"), Arrays.asList(m.getAllIndividuals()));
		m.close();
	}

	static InputStream abox(String body) throws Exception {
		// The body goes between the opening rdf:RDF tag and its closing tag and is encoded as
		// UTF-8. An element left open in the body makes the whole document not well-formed, which
		// the failure test uses.
		return new ByteArrayInputStream(("<rdf:RDF xmlns:rdf='http://www.w3.org/1999/02/22-rdf-syntax-ns#'"
				+ " xmlns:rdfs='http://www.w3.org/2000/01/rdf-schema#' xmlns:owl='http://www.w3.org/2002/07/owl#' xmlns:ub='" + TestStore.NS + "'>" + body + "</rdf:RDF>").getBytes("UTF-8"));
	}

	/** A load that fails part way, or a document that cannot be parsed, leaves the store as it was. */
	@Test
	public void failedLoadLeavesStore() throws Exception {
		OntologyStoreManager m = TestStore.install("owlimportfail");
		assertTrue(m.loadOWLDocument(TestStore.TBOX, false, TestStore.GRAPH, NO_CHECK));
		String other = "http://store.example/sor/other";
		try {
			// The first Person is valid, but the second has an age typed xsd:boolean with the
			// value "maybe". The load into graph "other" therefore fails part way and must throw
			// SORException.
			m.loadOWLDocument(abox("<ub:Person rdf:about='http://x.example/p1'><ub:name>ok</ub:name></ub:Person>"
					+ "<ub:Person rdf:about='http://x.example/p2'><ub:age rdf:datatype="
					+ "'http://www.w3.org/2001/XMLSchema#boolean'>maybe</ub:age></ub:Person>"), "http://x.example/a.owl", false, other, NO_CHECK);
			fail("not an xsd:boolean");
		} catch (SORException e) {
		}
		try {
			// The Person element is never closed, so parsing fails.
			m.loadOWLDocument(abox("<ub:Person rdf:about='http://x.example/p3'>"), "http://x.example/b.owl",
					false, other, NO_CHECK);
			fail("not well-formed");
		} catch (SORException e) {
		}
		// After both failures only G is listed and no individual exists: neither p1 from the
		// partial load nor the graph "other" was kept.
		assertEquals(Arrays.asList(TestStore.GRAPH), Arrays.asList(m.getAllNamedGraphs()));
		assertEquals(0, m.getAllIndividuals().length);
		assertTrue(m.loadOWLDocument(abox("<ub:Person rdf:about='http://x.example/p4'/>"), "http://x.example/c.owl",
				false, other, NO_CHECK));
		assertEquals(Arrays.asList("http://x.example/p4"), Arrays.asList(m.getAllIndividuals()));
		// owl:Thing is listed once for each of the two graphs now holding content, G and "other",
		// hence twice.
		assertEquals(2, Collections.frequency(Arrays.asList(m.getAllClasses()), "http://www.w3.org/2002/07/owl#Thing"));
		m.close();
	}

	/**
	 * Returns a set, so row order and duplicate values are ignored.
	 */
	static Set<String> select(String var, String where) throws Exception {
		SPARQLQueryEngine engine = new SPARQLQueryEngine("default", TestStore.GRAPH);
		SPARQLResultSet rs = engine.getSPARQLResultSet("SELECT ?" + var + " WHERE { " + where + " }");
		Set<String> values = new HashSet<String>();
		while (rs.next())
			values.add(rs.getString(var));
		engine.close();
		return values;
	}

	/** An ABox that names stored terms without declaring them takes their kinds from its graph. */
	@Test
	public void aboxTakesKindsFromGraph() throws Exception {
		OntologyStoreManager m = TestStore.install("owlimportseeds");
		assertTrue(m.loadOWLDocument(TestStore.TBOX, false, TestStore.GRAPH, NO_CHECK));
		// The pure-ABox document names Woman, which is declared only in G's TBox, and gives ann a
		// ub:name without declaring the property. Both terms must therefore take their kinds from
		// what G already holds.
		assertTrue(m.loadOWLDocument(abox("<rdf:Description rdf:about='" + TestStore.NS + "Woman'>"
				+ "<rdfs:comment>Added</rdfs:comment></rdf:Description>"
				+ "<rdf:Description rdf:about='http://x.example/ann'><ub:name>Ann</ub:name></rdf:Description>"),
				"http://x.example/a.owl", true, TestStore.GRAPH, NO_CHECK));
		// Woman keeps the TBox's comment and gains the new one, and ann's name comes back as a
		// plain literal.
		assertEquals(new HashSet<String>(Arrays.asList("\"Comment on the Woman class\"", "\"Added\"")),
				select("c", "<" + TestStore.NS + "Woman> <http://www.w3.org/2000/01/rdf-schema#comment> ?c"));
		assertEquals(new HashSet<String>(Arrays.asList("\"Ann\"")),
				select("n", "<http://x.example/ann> <" + TestStore.NS + "name> ?n"));
		m.close();
	}

	/** Resources and ontologies that a statement names come back from SPARQL as their URIs. */
	@Test
	public void resourcesReturnURIs() throws Exception {
		OntologyStoreManager m = TestStore.install("owlimporturis");
		String rdfs = "http://www.w3.org/2000/01/rdf-schema#";
		// The ontology header carries a comment and class C carries an rdfs:seeAlso resource. Both
		// the subject and the object must come back from SPARQL as bare URIs.
		assertTrue(m.loadOWLDocument(abox("<owl:Ontology rdf:about='http://x.example/o'><rdfs:comment>About</rdfs:comment></owl:Ontology>"
				+ "<owl:Class rdf:about='http://x.example/C'><rdfs:seeAlso rdf:resource='http://x.example/page'/></owl:Class>"),
				"http://x.example/o", false, TestStore.GRAPH, NO_CHECK));
		assertEquals(new HashSet<String>(Arrays.asList("http://x.example/page")),
				select("p", "<http://x.example/C> <" + rdfs + "seeAlso> ?p"));
		assertEquals(new HashSet<String>(Arrays.asList("http://x.example/o")),
				select("s", "?s <" + rdfs + "comment> \"About\""));
		m.close();
	}
}
