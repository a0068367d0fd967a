/*
 * JUnit tests that load OWL and N-Triples datasets into one shared graph and query them through a
 * SPARQL engine with inference on. Configuration is reinstalled once per class, while each test
 * gets a new manager and engine that are closed afterwards. Only testGetSPARQLResultSet runs; the
 * others, marked @Ignore, call engine lookups for concepts with relationships, ontologies holding
 * a concept, concepts matching descriptions, and inconsistency detection at load time. Two print
 * helpers write query results and string arrays to standard output.
 */
package com.ibm.iodt.sor.sica;

import com.ibm.iodt.sor.OntologyStoreManager;
import com.ibm.iodt.sor.SPARQLQueryEngine;
import com.ibm.iodt.sor.query.SPARQLResultSet;
import com.ibm.iodt.sor.utils.Config;
import com.ibm.iodt.sor.utils.SORInconsistenceException;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Ignore;
import org.junit.Test;

public class SicaTest {

    /**
     * Relative paths, so tests must run from the directory that holds the testcases folder.
     */
    protected static final String NTRIPLE = "testcases/dataset/mdw/v1.nt";
    protected static final String SIMPLE = "testcases/dataset/sica/SimpleOntology.owl";
    protected static final String MUSEUM = "testcases/dataset/sica/Museum.owl";
    protected static final String ANOTHER_SIMPLE = "testcases/dataset/sica/AnotherSimpleOntology.owl";
    protected static final String CONSISTENCY1 = "testcases/dataset/sica/NotConsistentOntology.owl";
    protected static final String CONSISTENCY2 = "testcases/dataset/sica/inconsistent001.rdf";

    /**
     * Most loads put their data into this single graph, so results mix triples from every dataset
     * loaded in a test.
     */
    protected static final String GRAPH = "uri:global_graph";
    /**
     * Passed as the last argument of the four-argument loadOWLDocument; testConsistency passes 2
     * there instead and expects inconsistency exceptions.
     */
    protected static final int OPT = 0;
    /**
     * Instance fields, reset by setUp before every test, unlike the static ones in the version
     * tests.
     */
    protected OntologyStoreManager manager = null;
    protected SPARQLQueryEngine engine;

    /**
     * @throws java.lang.Exception
     */
    @BeforeClass
    public static void setUpBeforeClass() throws Exception {
        Config.setConfigFile(new FileInputStream("configuration/sor-db2.cfg"));
        Config.uninstall();
        Config.install();
    }

    /**
     * @throws java.lang.Exception
     */
    @Before
    public void setUp() throws Exception {
        manager = new OntologyStoreManager();
        engine = new SPARQLQueryEngine("default");
        // Inference is switched on for every test, so query results can include facts derived from
        // the ontologies as well as asserted ones.
        engine.setInference(true);
    }

    /**
     * @throws java.lang.Exception
     */
    @After
    public void tearDown() throws Exception {
        // Both are closed after each test, because setUp opens new ones for the next test.
        manager.close();
        engine.close();
    }

    public void print(SPARQLResultSet rs) throws Exception {
        while (rs.next()) {
            List<String> list = rs.getVariableNameList();
            for (int j = 0; j < list.size(); j++) {
                System.out.print(rs.getString(list.get(j)) + "<" + list.get(j) + ">" + "   ");
            }
            System.out.println("#");
        }
    }

    /**
     * Prints each string wrapped in angle brackets on its own line, ending with "#".
     */
    public void print(String[] rs) throws Exception {
        for (String s : rs) {
            System.out.println("<" + s + ">" + "  #");
        }
    }

    /*
     * Getting concepts offering the relationships in an ontology
     */
    @Ignore@Test
    public void testGetConceptsWithRelationship() throws Exception {
        manager.loadOWLDocument(SIMPLE, false, GRAPH, OPT);
        manager.loadOWLDocument(MUSEUM, false, GRAPH, OPT);
        manager.loadOWLDocument(ANOTHER_SIMPLE, false, GRAPH, OPT);
        // The rule index is built after all three documents are loaded, so it covers the whole
        // graph; null is passed for its first argument.
        manager.createRuleIndex(null, GRAPH);

        // The leading 0 is passed unchanged to the engine along with the concept URI and graph.
        SPARQLResultSet rs = engine.getConceptsWithRelationship(0, "http://onto.example/SimpleOntology#Oggetto", GRAPH);
        print(rs);
        rs.close();
    }

    /*
     * Getting ontologies offering the specific concept
     */
    @Ignore
    @Test
    public void testGetOntologyWithTerm() throws Exception {
        manager.loadOWLDocument(SIMPLE, false, GRAPH, OPT);
        manager.loadOWLDocument(ANOTHER_SIMPLE, false, GRAPH, OPT);

        // The same two documents are loaded again through the overload without a graph argument,
        // so they are stored both in GRAPH and outside it.
        manager.loadOWLDocument(SIMPLE, false, OPT);
        manager.loadOWLDocument(ANOTHER_SIMPLE, false, OPT);

        String[] rs = engine.getOntologyWithConcept("http://onto.example/AnotherSimpleOntology#Spider");
        print(rs);
    }

    /*
     * Getting concepts with some descriptions
     * First parameter is the list of description types
     * Second parameter is the list of term descriptions
     * Third parameter is the threshold to filter the terms
     */
    @Ignore@Test
    public void testGetConceptsWithDescription() throws Exception {
        manager.loadOWLDocument(MUSEUM, false, GRAPH, OPT);
        ArrayList<Integer> typeList = new ArrayList<Integer>();
        typeList.add(5);
        ArrayList<String> termList = new ArrayList<String>();
        termList.add("cognome");

        SPARQLResultSet rs = engine.getConceptsWithDescription(typeList, termList, 102);
        print(rs);
        rs.close();

        // The lists are emptied only after the result set has been printed and closed, since the
        // query has already used them.
        typeList.clear();
        termList.clear();
    }

    @Test
    public void testGetSPARQLResultSet() throws Exception {
        // All four datasets go into GRAPH, and setting it as the default graph lets the query
        // leave out a FROM clause.
        manager.loadNTriple(NTRIPLE, GRAPH);
        manager.loadOWLDocument(MUSEUM, false, GRAPH, OPT);
        manager.loadOWLDocument(SIMPLE, false, GRAPH, OPT);
        manager.loadOWLDocument(ANOTHER_SIMPLE, false, GRAPH, OPT);

        String query = "SELECT ?s ?p ?o WHERE { ?s ?p ?o. }";
        engine.setDefaultGraph(GRAPH);

        SPARQLResultSet rs = engine.getSPARQLResultSet(query);
        print(rs);
        rs.close();
    }

    @Ignore @Test
    public void testConsistency() throws Exception {
        int option = 2;
        // Each load has its own try block, so the second document is still tried when the first
        // one throws.
        try {
            manager.loadOWLDocument(CONSISTENCY1, false, GRAPH, option);
        } catch (SORInconsistenceException e) {
            System.out.println("inconsistency-1 is detected");
        }
        try {
            manager.loadOWLDocument(CONSISTENCY2, false, GRAPH, option);
        } catch (SORInconsistenceException e) {
            System.out.println("inconsistency-2 is detected");
        }
    }
}
