/*
 * Runs the query engine against a live ontology store and prints what each query returns to
 * standard output; no test asserts on the results. One store manager is built per class and
 * supplies the list of named graphs. Each test gets its own engine on the "default" store with
 * inference on, and that engine is closed after the test.
 */
package com.ibm.iodt.sor;

import com.ibm.iodt.sor.query.SPARQLResultSet;
import com.ibm.iodt.sor.utils.Config;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class SPARQLQueryEngineTest {

	private static OntologyStoreManager ontologyStoreManager = null;
	private SPARQLQueryEngine engine;
	@BeforeClass
	public static void setUpBeforeClass() throws Exception {
		// The configuration file is set before the manager and any engine are created.
		Config.setConfigFile(new FileInputStream("configuration/sor-db2.cfg"));
		ontologyStoreManager = new OntologyStoreManager();
	}
	
	@Before
	public void setUp() throws Exception {
		// A new engine per test matters because the concept helpers overwrite the engine's default
		// graphs, and that setting would otherwise carry into later tests.
		engine = new SPARQLQueryEngine("default");
		engine.setInference(true);
	}
	
	@After
	public void tearDown() throws Exception {
		engine.close();
	}
	
	@Test
	public void testSparqlBySetNamedGraph() throws Exception{
		SPARQLResultSet rs = null;
		String query = "SELECT ?x WHERE { <http://univ-bench.example/univ-bench-lite.owl#Woman> rdfs:subClassOf ?x . }";
		// Without this call the parsed query would have no default graphs, since parse only
		// applies a non-empty list.
		engine.setDefaultGraph(ontologyStoreManager.getAllNamedGraphs());
		rs = engine.getSPARQLResultSet(query);
		print(rs);
		rs.close();
	}
	
	@Test
	public void testBenchMarkSparql() throws Exception{
		SPARQLResultSet rs = null;

		int length = TestUtil.sparql.length;
		for(int i = 0; i < length; i++){
			String sparql = TestUtil.sparql[i];
			engine.setDefaultGraph(ontologyStoreManager.getAllNamedGraphs());
			// Each entry of TestUtil.sparql is a file path, and the file's text is the query.
			rs = engine.getSPARQLResultSet(getSparql(sparql));
			print(rs);
			rs.close();
		}
		
	}
	
	/**
	 * Lines are joined with a line break after each, so a query may spread over several lines.
	 */
	public String getSparql(String file) throws Exception{
		BufferedReader reader = new BufferedReader(new FileReader(file));
		String str = "";
		String tmp = "";
		while(null != (tmp = reader.readLine())){
			// Every line, including the last, gets a trailing line break; an empty file yields "".
			str += tmp + "\n";
		}
		reader.close();
		return str;
	}
	
	public void print(SPARQLResultSet rs) throws Exception{
		while(rs.next()){
			List<String> varList = rs.getVariableNameList();
			for(int j=0; j<varList.size();j++){
				// Prints each value followed by its variable name in angle brackets, and ends the
				// row with "#".
				System.out.print(rs.getString(varList.get(j))+"<"+varList.get(j)+">"+"   ");		
			}							
			System.out.println("#");
		}
	}
	
	@Test
	public void testConceptsWithDescription() throws Exception{
		SPARQLResultSet rs = null;

		List<Integer> type = new ArrayList<Integer>();
		type.add(SPARQLQueryEngine.RDFS_LABEL);
		List<String> termList = new ArrayList<String>();
		termList.add("Artist");
		
		// With one label type and one term this runs: SELECT ?x WHERE { ?x rdfs:label ?var1 .
		// FILTER ((regex(?var1, "Artist"))) . } over all graphs.
		rs = this.engine.getConceptsWithDescription(type, termList, SPARQLQueryEngine.MUST);
		print(rs);
		rs.close();
		
		type.clear();
		termList.clear();
		
		type.add(SPARQLQueryEngine.RDFS_SEEALSO);
		termList.add("See");
		termList.add("also");
		// MUST joins the terms with &&, giving regex(?var1, "See") && regex(?var1, "also").
		rs = this.engine.getConceptsWithDescription(type, termList, SPARQLQueryEngine.MUST);
		print(rs);
		rs.close();

		type.clear();
		termList.clear();
		
		type.add(SPARQLQueryEngine.RDFS_COMMENT);
		termList.add("Comment");
		termList.add("class");
		rs = this.engine.getConceptsWithDescription(type, termList, SPARQLQueryEngine.MUST);
		print(rs);
		rs.close();
		
		// The same lists with SHOULD are joined with ||, so a comment that matches either term is
		// enough.
		rs = this.engine.getConceptsWithDescription(type, termList, SPARQLQueryEngine.SHOULD);
		print(rs);
		rs.close();
	}

	@Test
	public void testConceptsWithOntology() throws Exception{
		SPARQLResultSet rs = null;

		rs = this.engine.getConceptsWithOntology("http://sor.example/sor/test");
		print(rs);
		rs.close();
	}

	@Test
	public void testConceptsWithRelationship() throws Exception{
		SPARQLResultSet rs = null;

		rs = this.engine.getConceptsWithRelationship(SPARQLQueryEngine.SUBCLASSOF, "http://univ-bench.example/univ-bench-lite.owl#ResearchAssistant");
		print(rs);
		rs.close();
		
		// SUPERCLASSOF puts the given URI in the subject position, so this returns its
		// superclasses.
		rs = this.engine.getConceptsWithRelationship(SPARQLQueryEngine.SUPERCLASSOF, "http://univ-bench.example/univ-bench-lite.owl#ResearchAssistant");
		print(rs);
		rs.close();
	}	

	@Test
	public void testOntologyWithConcept() throws Exception{
		String[] result = this.engine.getOntologyWithConcept("http://univ-bench.example/univ-bench-lite.owl#Woman");
		for (String name : result){
			System.out.println(name);
		}
	}
	
	@Test
	public void testRootConceptsOfOntology() throws Exception{
		// A null version is passed through to the class and subclassof views.
		List<String> result = this.engine.getRootConceptsOfOntology("http://sor.example/sor/test", null);
		int size = result.size();
		for (int i = 0; i < size; i++){
			System.out.println(result.get(i));
		}
	}
	
	@AfterClass
	public static void tearDownAfterClass() throws Exception {
	}
}
