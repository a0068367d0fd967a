/*
 * Stress-tests repeated SPARQL querying against a DB2-backed store configured by a fixed file.
 * Once per class the configuration is set and the store is uninstalled and reinstalled. Each test
 * then gets a new manager and an engine with inference enabled, and both are closed afterwards.
 * The test loads one N-Triples file and three OWL documents into a single graph. It then runs an
 * all-triples query two million times, closing each result set.
 */
package com.ibm.iodt.sor.bluej;

import com.ibm.iodt.sor.OntologyStoreManager;
import com.ibm.iodt.sor.SPARQLQueryEngine;
import com.ibm.iodt.sor.query.SPARQLResultSet;
import com.ibm.iodt.sor.utils.Config;

import java.io.FileInputStream;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Test cases for API SPARQLQueryEngine.getSPARQLResultSet under bluej environment.
 */
public class BluejTest
{
	protected static final String NTRIPLE = "testcases/dataset/mdw/v1.nt";
	protected static final String SIMPLE = "testcases/dataset/sica/SimpleOntology.owl";
	protected static final String MUSEUM = "testcases/dataset/sica/Museum.owl";
	protected static final String ANOTHER_SIMPLE = "testcases/dataset/sica/AnotherSimpleOntology.owl";
	protected static final String CONSISTENCY1 = "testcases/dataset/sica/NotConsistentOntology.owl";
	protected static final String CONSISTENCY2 = "testcases/dataset/sica/inconsistent001.rdf";
	/**
	 * Every document is loaded into this graph, and it is also the engine's default graph for the
	 * query.
	 */
	protected static final String GRAPH = "uri:global_graph";
	protected static final int OPT = 0;
	
	protected OntologyStoreManager manager = null;
	protected SPARQLQueryEngine engine;
	
	@BeforeClass
	public static void setUpBeforeClass() throws Exception{
		Config.setConfigFile(new FileInputStream("configuration/sor-db2.cfg"));
		// Uninstall runs before install so that the class starts from a fresh install.
		Config.uninstall();
		Config.install();
	}
	
	@Before
	public void setUp() throws Exception
	{
		manager = new OntologyStoreManager();
		engine = new SPARQLQueryEngine("default");
		engine.setInference(true);
	}
	
	@After
	public void tearDown() throws Exception
	{
		manager.close();
		engine.close();
	}
	
	/**
	 * repeatedly run a query and close its result set
	 */
	@Test
	public void testGetSPARQLResultSet() throws Exception {
		
		manager.loadNTriple(NTRIPLE, GRAPH);
		manager.loadOWLDocument(MUSEUM, false, GRAPH, OPT);
		manager.loadOWLDocument(SIMPLE, false, GRAPH, OPT);
		manager.loadOWLDocument(ANOTHER_SIMPLE, false, GRAPH, OPT);
		
		String query = "SELECT ?s ?p ?o WHERE { ?s ?p ?o. }";
		engine.setDefaultGraph(GRAPH);
    	SPARQLResultSet rs = null;
		// Each of the two loops runs the query this many times, so the test issues two million
		// queries in all.
		int loop=1000000;
		int i;
    	for( i=0; i<loop; i++) {
    		rs = engine.getSPARQLResultSet(query);
    		// Each result set is closed before the next query, so at most one is open at a time.
    		rs.close();
    	}
    	for( i=0; i<loop; i++) {
    		rs = engine.getSPARQLResultSet(query);
    		rs.close();
    	}
    	System.out.println("finished...");
	}
	
	/**
	 * print all the result
	 * @param rs query result
	 * @throws Exception
	 */
	public void print(SPARQLResultSet rs) throws Exception 
	{
		while (rs.next()) {
			List<String> list = rs.getVariableNameList();
			for (int j = 0; j < list.size(); j++) {
				// For a row that binds s to a, this prints a<s> followed by spaces, and the
				// println below ends the row with #.
				System.out.print(rs.getString(list.get(j))+"<"+ list.get(j)+ ">"+ "   ");
			}
			System.out.println("#");
		}
	}
}
