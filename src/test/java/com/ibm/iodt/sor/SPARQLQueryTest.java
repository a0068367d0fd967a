/*
 * Tests SPARQL queries over one store that is loaded once for the whole class. It holds the TBox
 * in the test graph, each department ABox in a graph of its own, three literal facts about alice
 * in G1 and one object fact in G2. The rows helpers flatten each result row into its values joined
 * by spaces, usually sorted, so tests compare plain string lists. Cases cover graph patterns,
 * FILTER, OPTIONAL, UNION, literal tags and datatypes, named graphs, ORDER BY, queries through a
 * version taken before edits, and inference over a rule index.
 */
package com.ibm.iodt.sor;

import static org.junit.Assert.*;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.iodt.sor.element.Version;
import com.ibm.iodt.sor.query.SPARQLResultSet;
import com.ibm.iodt.sor.utils.SORException;

/** SPARQL over the univ-bench-lite TBox and two departments, each in a graph of its own. */
public class SPARQLQueryTest {
	static final String PREFIX = "PREFIX ub: <" + TestStore.NS + "> ";
	static final String D0 = "http://store.example/sor/dept0", D1 = "http://store.example/sor/dept1";
	static final String DEPT0 = "http://www.Department0.University0.example", DEPT1 = "http://www.Department1.University0.example";
	static final String PROF0 = DEPT0 + "/FullProfessor0", PROF1 = DEPT1 + "/FullProfessor0";
	static final String STUD0 = DEPT0 + "/GraduateStudent0", STUD1 = DEPT1 + "/GraduateStudent0";
	static final String G1 = "http://store.example/sor/g1", G2 = "http://store.example/sor/g2";
	static final String EX = "http://ex.example/", ALICE = EX + "alice", BOB = EX + "bob";

	/**
	 * Shared by all tests, opened in load and closed in close. Tests that add data use graphs of
	 * their own, so D0 and D1 stay as loaded.
	 */
	static OntologyStoreManager m;

	@BeforeClass
	public static void load() throws Exception {
		m = TestStore.install("sparqlquery");
		m.loadOWLDocument(TestStore.TBOX, false, TestStore.GRAPH, OntologyStoreManager.WITHOUT_CHECK_CONSISTENCY);
		// Department data is loaded with the pure-ABox flag, while the TBox stays in the test
		// graph.
		m.loadOWLDocument("testcases/dataset/abox/1-ub-lite-univ0-dept0.owl", true, D0, OntologyStoreManager.WITHOUT_CHECK_CONSISTENCY);
		m.loadOWLDocument("testcases/dataset/abox/1-ub-lite-univ0-dept1.owl", true, D1, OntologyStoreManager.WITHOUT_CHECK_CONSISTENCY);
		// alice's name is a plain literal, her nick is tagged en and her age is typed xsd:integer,
		// giving one literal of each kind for the equality tests.
		m.addDatatypeRoleAssertion(ALICE, EX + "name", "Alice", "", null, G1);
		m.addDatatypeRoleAssertion(ALICE, EX + "nick", "Ali", "en", null, G1);
		m.addDatatypeRoleAssertion(ALICE, EX + "age", "31", "", "http://www.w3.org/2001/XMLSchema#integer", G1);
		// bob's knows fact sits in G2 alone, apart from alice's facts in G1.
		m.addObjectRoleAssertion(BOB, EX + "knows", ALICE, G2);
	}

	@AfterClass
	public static void close() throws Exception {
		m.close();
	}

	/** The rows of a query on the given engine, each row its values joined by " ", sorted unless ordered. */
	static List<String> rows(SPARQLQueryEngine e, String sparql, boolean sort) throws Exception {
		// PREFIX is prepended to every query, so callers write ub: names without declaring them;
		// rdf: and xsd: also appear undeclared in the queries here.
		SPARQLResultSet rs = e.getSPARQLResultSet(PREFIX + sparql);
		List<String> result = new ArrayList<String>();
		while (rs.next()) {
			StringBuilder row = new StringBuilder();
			for (String var : rs.getVariableNameList())
				row.append(row.length() == 0 ? "" : " ").append(rs.getString(var));
			result.add(row.toString());
		}
		rs.close();
		// ORDER BY tests pass false, so the engine's own order is what gets checked.
		if (sort)
			Collections.sort(result);
		return result;
	}

	/** The sorted rows of a query over the two department graphs. */
	static List<String> rows(String sparql) throws Exception {
		// Both department graphs are queried with inference off, so only asserted triples answer.
		SPARQLQueryEngine e = new SPARQLQueryEngine("default", D0, D1);
		e.setInference(false);
		try {
			return rows(e, sparql, true);
		} finally {
			e.close();
		}
	}

	@Test
	public void answersBasicGraphPattern() throws Exception {
		SPARQLQueryEngine e = new SPARQLQueryEngine("default", D0, D1);
		// execute returns a JDBC ResultSet read by column index, unlike the SPARQLResultSet below,
		// which is read by variable name.
		ResultSet rs = e.execute(PREFIX + "SELECT ?x WHERE { ?x rdf:type ub:FullProfessor . ?x ub:headOf <" + DEPT1 + "> }");
		assertTrue(rs.next());
		assertEquals(PROF1, rs.getString(1));
		assertFalse(rs.next());
		rs.close();
		// Each professor heads the department of its own graph, giving one row per department.
		assertEquals(Arrays.asList(PROF0 + " " + DEPT0, PROF1 + " " + DEPT1),
				rows(e, "SELECT ?x ?d WHERE { ?x ub:headOf ?d . ?d rdf:type ub:Department }", true));
		e.close();
	}

	@Test
	public void filters() throws Exception {
		String names = "SELECT ?x WHERE { ?x ub:name ?n . ";
		// The regex matches Department1 inside the names of that department, its professor and its
		// student.
		assertEquals(Arrays.asList(DEPT1, PROF1, STUD1), rows(names + "FILTER regex(?n, \"Department1\") }"));
		// Ages compare as numbers: PROF1 is 51 and PROF0 is 50, as the OPTIONAL test's rows show.
		assertEquals(Arrays.asList(PROF1), rows("SELECT ?x WHERE { ?x ub:age ?a . FILTER (?a > 50) }"));
		// != 51 leaves only PROF0, whose age is 50.
		assertEquals(Arrays.asList(PROF0), rows("SELECT ?x WHERE { ?x ub:age ?a . FILTER (?a != 51) }"));
		// A string comparison: names beginning with "Department" sort before "E", while the
		// FullProfessor and GraduateStudent names, starting with F and G, do not.
		assertEquals(Arrays.asList(DEPT0, DEPT1), rows(names + "FILTER (?n < \"E\") }"));
		// Only the student names carry the en tag.
		assertEquals(Arrays.asList(STUD0, STUD1), rows(names + "FILTER (lang(?n) = \"en\") }"));
		assertEquals(Arrays.asList(PROF0, PROF1), rows("SELECT ?x WHERE { ?x ub:age ?a . FILTER (datatype(?a) = xsd:integer) }"));
		// No name is typed xsd:integer, so no row passes.
		assertEquals(Arrays.asList(), rows(names + "FILTER (datatype(?n) = xsd:integer) }"));
		assertEquals(Arrays.asList(DEPT0), rows(names + "FILTER (str(?n) = \"Department0\") }"));
		// str turns the IRI bound to ?d into a string that regex can test.
		assertEquals(Arrays.asList(PROF1), rows("SELECT ?x WHERE { ?x ub:headOf ?d . FILTER regex(str(?d), \"Department1\") }"));
		assertEquals(Arrays.asList(STUD0, STUD1), rows("SELECT ?x WHERE { ?x ub:memberOf ?d . FILTER isIRI(?d) }"));
		assertEquals(Arrays.asList(), rows("SELECT ?x WHERE { ?x ub:memberOf ?d . FILTER isLiteral(?d) }"));
		assertEquals(Arrays.asList(PROF0, PROF1), rows("SELECT ?x WHERE { ?x ub:age ?a . FILTER isLiteral(?a) }"));
		String optional = "SELECT ?x WHERE { ?x ub:name ?n . OPTIONAL { ?x ub:age ?a } ";
		// OPTIONAL leaves ?a unbound for departments and students, which have no age. bound keeps
		// the professors and !bound keeps the rest.
		assertEquals(Arrays.asList(PROF0, PROF1), rows(optional + "FILTER bound(?a) }"));
		// The sort puts each department before its student, because the student URI extends the
		// department URI: DEPT0 < DEPT0/GraduateStudent0 < DEPT1.
		assertEquals(Arrays.asList(DEPT0, STUD0, DEPT1, STUD1), rows(optional + "FILTER (!bound(?a)) }"));
	}

	@Test
	public void optionalAndUnion() throws Exception {
		// An unbound ?a prints as null, and a bound age keeps its datatype as the quoted value
		// followed by ^^ and the datatype IRI.
		assertEquals(Arrays.asList(DEPT0 + " null", PROF0 + " \"50\"^^<http://www.w3.org/2001/XMLSchema#integer>", STUD0 + " null",
				DEPT1 + " null", PROF1 + " \"51\"^^<http://www.w3.org/2001/XMLSchema#integer>", STUD1 + " null"),
				rows("SELECT ?x ?a WHERE { ?x ub:name ?n . OPTIONAL { ?x ub:age ?a } }"));
		// Each branch binds ?y in its own way, and the filter on str(?x) keeps Department0
		// subjects. That leaves PROF0's headOf, STUD0's memberOf and STUD0's takesCourse.
		assertEquals(Arrays.asList(PROF0 + " " + DEPT0, STUD0 + " " + DEPT0, STUD0 + " " + DEPT0 + "/Course0"),
				rows("SELECT ?x ?y WHERE { { ?x ub:headOf ?y } UNION { ?x ub:memberOf ?y } UNION { ?x ub:takesCourse ?y } "
						+ "FILTER regex(str(?x), \"Department0\") }"));
	}

	@Test
	public void literalsWithLanguageAndDatatype() throws Exception {
		// A tagged literal in the pattern matches only a value with the same tag, so the untagged
		// form of the same text finds nothing.
		assertEquals(Arrays.asList(STUD1), rows("SELECT ?x WHERE { ?x ub:name \"GraduateStudent0 of Department1\"@en }"));
		assertEquals(Arrays.asList(), rows("SELECT ?x WHERE { ?x ub:name \"GraduateStudent0 of Department1\" }"));
		assertEquals(Arrays.asList(PROF0), rows("SELECT ?x WHERE { ?x ub:age \"50\"^^xsd:integer }"));
		// a plain "50" is not the integer 50
		assertEquals(Arrays.asList(), rows("SELECT ?x WHERE { ?x ub:age \"50\" }"));
		// An untagged, untyped pattern matches the plain department name.
		assertEquals(Arrays.asList(DEPT1), rows("SELECT ?x WHERE { ?x ub:name \"Department1\" }"));
	}

	@Test
	public void namedGraphs() throws Exception {
		String profs = "WHERE { GRAPH ?g { ?x rdf:type ub:FullProfessor } }";
		// With only D0 declared as a named graph, GRAPH ?g yields D0 alone.
		assertEquals(Arrays.asList(D0 + " " + PROF0), rows("SELECT ?g ?x FROM NAMED <" + D0 + "> " + profs));
		// FROM sets the default graph and FROM NAMED sets the graphs that GRAPH ?g ranges over, so
		// both D0 and D1 answer.
		assertEquals(Arrays.asList(D0 + " " + PROF0, D1 + " " + PROF1),
				rows("SELECT ?g ?x FROM <" + D0 + "> FROM NAMED <" + D0 + "> FROM NAMED <" + D1 + "> " + profs));
		// A fixed graph IRI limits the pattern to D1 among the declared named graphs.
		assertEquals(Arrays.asList(PROF1), rows("SELECT ?x FROM NAMED <" + D0 + "> FROM NAMED <" + D1 + "> "
				+ "WHERE { GRAPH <" + D1 + "> { ?x rdf:type ub:FullProfessor } }"));
	}

	/** Named graphs set on the engine are queried, and a SELECT * result set knows its variables. */
	@Test
	public void engineNamedGraphsAndSelectAll() throws Exception {
		// With default graph G1 and G2 added by setFromNamedGraph, GRAPH ?g reaches only bob's
		// triple, while SELECT * over the default graph gets only alice's three.
		SPARQLQueryEngine e = new SPARQLQueryEngine("default", G1);
		e.setInference(false);
		e.setFromNamedGraph(G2);
		assertEquals(Arrays.asList(G2 + " " + BOB), rows(e, "SELECT ?g ?s WHERE { GRAPH ?g { ?s ?p ?o } }", true));
		String all = "SELECT * WHERE { ?s ?p ?o }";
		List<String> expected = Arrays.asList(ALICE + " " + EX + "age \"31\"^^<http://www.w3.org/2001/XMLSchema#integer>",
				ALICE + " " + EX + "name \"Alice\"", ALICE + " " + EX + "nick \"Ali\"@en");
		assertEquals(expected, spo(e.getSPARQLResultSet(all)));
		Thread.sleep(10);
		// Querying through a version created now gives the same three rows as the live query.
		assertEquals(expected, spo(e.getSPARQLResultSet(all, m.createVersion("select-all"))));
		e.close();
	}

	/** The sorted rows "s p o" of a result set of SELECT *, read by variable name. */
	static List<String> spo(SPARQLResultSet rs) throws Exception {
		// SELECT * must report exactly s, p and o as variable names. They are compared after
		// sorting in a TreeSet, so the engine's order of them is not checked.
		assertEquals(Arrays.asList("o", "p", "s"), new ArrayList<String>(new TreeSet<String>(rs.getVariableNameList())));
		List<String> result = new ArrayList<String>();
		while (rs.next())
			result.add(rs.getString("s") + " " + rs.getString("p") + " " + rs.getString("o"));
		rs.close();
		Collections.sort(result);
		return result;
	}

	/** FILTER = and != tell literals apart by language tag and datatype too; numbers compare by value. */
	@Test
	public void literalEqualityInFilter() throws Exception {
		SPARQLQueryEngine e = new SPARQLQueryEngine("default", G1);
		e.setInference(false);
		// Each prefix ends with the open FILTER and its variable, so each test adds only the
		// operator and the right-hand side.
		String nick = "SELECT ?x WHERE { ?x <" + EX + "nick> ?k . FILTER (?k ", name = "SELECT ?x WHERE { ?x <" + EX + "name> ?n . FILTER (?n ",
				age = "SELECT ?x WHERE { ?x <" + EX + "age> ?a . FILTER (?a ";
		List<String> none = Arrays.asList(), alice = Arrays.asList(ALICE);
		// An untagged "Ali" is not equal to the en-tagged nick, so = fails and != succeeds; only
		// the tagged form is equal.
		assertEquals(none, rows(e, nick + "= \"Ali\") }", true));
		assertEquals(alice, rows(e, nick + "!= \"Ali\") }", true));
		assertEquals(alice, rows(e, nick + "= \"Ali\"@en) }", true));
		assertEquals(none, rows(e, name + "= \"Alice\"@fr) }", true));
		assertEquals(alice, rows(e, name + "= \"Alice\") }", true));
		// The quoted "31" is a plain literal and does not equal the typed age, while the bare 31
		// is a number and does, as does > 30.
		assertEquals(none, rows(e, age + "= \"31\") }", true));
		assertEquals(alice, rows(e, age + "= 31) }", true));
		assertEquals(alice, rows(e, age + "> 30) }", true));
		// The comparison's result is itself compared with true and false, so the filter's boolean
		// value is checked directly.
		String test = "SELECT ?x WHERE { ?x <" + EX + "age> ?a . FILTER ((?a > 30) = ";
		assertEquals(alice, rows(e, test + "true) }", true));
		assertEquals(none, rows(e, test + "false) }", true));
		e.close();
	}

	@Test
	public void orderBy() throws Exception {
		SPARQLQueryEngine e = new SPARQLQueryEngine("default", D0, D1);
		e.setInference(false);
		// Ascending by age puts PROF0 (50) before PROF1 (51), in the engine's order because the
		// helper does not sort.
		assertEquals(Arrays.asList(PROF0 + " \"50\"^^<http://www.w3.org/2001/XMLSchema#integer>", PROF1 + " \"51\"^^<http://www.w3.org/2001/XMLSchema#integer>"),
				rows(e, "SELECT ?x ?a WHERE { ?x ub:age ?a } ORDER BY ?a", false));
		// the order variable is not selected, while the engine always selects DISTINCT
		assertEquals(Arrays.asList(PROF1, PROF0), rows(e, "SELECT ?x WHERE { ?x ub:age ?a } ORDER BY DESC(?a)", false));
		e.close();
	}

	@Test
	public void queriesThroughVersion() throws Exception {
		String g = "http://store.example/sor/versioned";
		// Department 0 is loaded again into a graph of its own, so the edits below leave D0
		// untouched.
		m.loadOWLDocument("testcases/dataset/abox/1-ub-lite-univ0-dept0.owl", true, g, OntologyStoreManager.WITHOUT_CHECK_CONSISTENCY);
		// The pauses keep the load, the version and the edits apart in time.
		Thread.sleep(10);
		Version v = m.createVersion("before-change");
		Thread.sleep(10);
		// After the version, STUD0 loses memberOf DEPT0 and gains the type Woman.
		assertTrue(m.deleteObjectRoleAssertion(STUD0, TestStore.NS + "memberOf", DEPT0, g));
		assertTrue(m.addTypeOfAssertion(STUD0, TestStore.NS + "Woman", g));
		String q = "SELECT ?x ?y WHERE { { ?x ub:memberOf ?y } UNION { ?x rdf:type ub:Woman } }";

		SPARQLQueryEngine now = new SPARQLQueryEngine("default", g);
		// Live, only the Woman branch matches, so ?y is unbound and prints as null.
		assertEquals(Arrays.asList(STUD0 + " null"), rows(now, q, true));
		// Through v, the old memberOf row returns, and the Woman type added later does not.
		assertEquals(Arrays.asList(STUD0 + " " + DEPT0), rows(now, q, v));
		now.close();
		// An engine built with the version answers like a per-query version.
		SPARQLQueryEngine then = new SPARQLQueryEngine("default", v, g);
		assertEquals(Arrays.asList(STUD0 + " " + DEPT0), rows(then, q, true));
		then.close();
	}

	/**
	 * Reads only x and y, the two variables of the version queries.
	 */
	static List<String> rows(SPARQLQueryEngine e, String sparql, Version v) throws Exception {
		SPARQLResultSet rs = e.getSPARQLResultSet(PREFIX + sparql, v);
		List<String> result = new ArrayList<String>();
		while (rs.next())
			result.add(rs.getString("x") + " " + rs.getString("y"));
		rs.close();
		return result;
	}

	@Test
	public void infersOverRuleIndex() throws Exception {
		String g = "http://store.example/sor/inferred";
		m.loadOWLDocument(TestStore.TBOX, false, g, OntologyStoreManager.WITHOUT_CHECK_CONSISTENCY);
		m.loadOWLDocument("testcases/dataset/abox/1-ub-lite-univ0-dept0.owl", true, g, OntologyStoreManager.WITHOUT_CHECK_CONSISTENCY);
		// The rule index is built over graph g after both loads into it.
		assertTrue(m.createRuleIndex(null, g));
		SPARQLQueryEngine e = new SPARQLQueryEngine("default", g);
		String q = "SELECT ?x WHERE { ?x rdf:type ub:Person }";
		// With inference off nothing is asserted as a Person, so the query returns no rows.
		e.setInference(false);
		assertEquals(Arrays.asList(), rows(e, q, true));
		e.setInference(true);
		// ResearchAssistant and FullProfessor are subclasses of Person; the domain of name is Person
		assertEquals(Arrays.asList(DEPT0, PROF0, STUD0), rows(e, q, true));
		e.close();
	}

	/**
	 * An unclosed brace in the WHERE clause must surface from the query call as SORException.
	 */
	@Test(expected = SORException.class)
	public void syntaxErrorGivesSORException() throws Exception {
		rows("SELECT ?x WHERE { ?x ub:name ?n ");
	}
}
