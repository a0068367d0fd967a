/*
 * Exercises rule index creation and removal on a store that is installed once for the whole class,
 * so tests share whatever earlier tests left in it. Tests load the schema and abox documents,
 * create an index on the test graph, either with a null rule set URI or with the URI of a set
 * built by creatRuleSet, remove it by one of several routes, and write table statistics to a file.
 * testIncrementalUpdateRuleIndex instead drives DAO add and delete calls on the graph while the
 * index exists. Only testRemoveRuleIndex3 runs; the rest are marked @Ignore.
 */
package com.ibm.iodt.sor;

import com.ibm.iodt.sor.db.DAO;
import com.ibm.iodt.sor.element.CardinalityConcept;
import com.ibm.iodt.sor.element.Concept;
import com.ibm.iodt.sor.element.Graph;
import com.ibm.iodt.sor.element.Property;
import com.ibm.iodt.sor.rule.Rule;
import com.ibm.iodt.sor.rule.RuleSet;
import com.ibm.iodt.sor.utils.Config;
import com.ibm.iodt.sor.utils.SORException;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Ignore;
import org.junit.Test;

/**
 * 测试规则索引代码
 */
public class RuleIndexTest {
	private static OntologyStoreManager manager;
	/**
	 * Looked up under the name "default" in setUp; testIncrementalUpdateRuleIndex changes the
	 * store through it directly rather than through manager.
	 */
	private static DAO dao;
	
	/**
	 * Install happens only here, unlike RuleIndexBugTest, so there is no reinstall between tests
	 * and loaded data accumulates across them.
	 */
	@BeforeClass
	public static void setUpBeforeClass() throws Exception {
		Config.setConfigFile(new FileInputStream("configuration/sor-db2.cfg"));
		Config.uninstall();
		Config.install();
	}
	
	@Before
	public void setUp() throws Exception {
		// A new manager and DAO lookup per test, working against the same installed store.
		manager = new OntologyStoreManager();
		dao = DAO.getInstance("default");
	}
	
	@Ignore
	@Test
	public void test() throws Exception{
		// Writes timings to log.txt in the working directory rather than under testcases/output.
		PrintStream out = new PrintStream("./log.txt");
		
		// Repeats the class setup inside the test, so the store is reinstalled before timing
		// starts.
		Config.setConfigFile(new FileInputStream("configuration/sor-db2.cfg"));
		
		Config.uninstall();
		Config.install();
		manager = new OntologyStoreManager();
		// Timings are milliseconds divided by 1000.0, so 2345 ms prints as 2.345 seconds.
		long start = System.currentTimeMillis();
		
		int option = 0;
		
		manager.setBatchMode(true);
		manager.startTransaction();
		manager.loadOWLDocument("testcases/dataset/abox/univ-bench-lite.owl", false, "http://store.example/sor/test", 
				option);
		// Unlike loadOwlDocument, this loads every entry of TestUtil.abox, all inside the one
		// batch transaction.
		for(String file : TestUtil.abox) {
			manager.loadOWLDocument(file, false, "http://store.example/sor/test", option); 
		}
		manager.commit();
		manager.setBatchMode(false);
		
		out.println("finish loading ontology, cost time = " + ((System.currentTimeMillis()-start)/1000.0) 
				+ " seconds");
		
		start = System.currentTimeMillis();
		// Index creation runs after commit and outside batch mode, so it is timed separately from
		// loading.
		manager.createRuleIndex(null, "http://store.example/sor/test");

		out.println("finish creating rule index, cost time = " + ((System.currentTimeMillis()-start)/1000.0) + " seconds"); 
		
		start = System.currentTimeMillis();
		
		out.println("finish sparql query, cost time = " + ((System.currentTimeMillis()-start)/1000.0) + " seconds"); 
		
		start = System.currentTimeMillis();
		manager.removeRuleIndex(null, "http://store.example/sor/test");
		
		out.println("finish deleting rule index, cost time = " + ((System.currentTimeMillis()-start)/1000.0) + " seconds"); 
		
		statTbox(out);
		statAbox(out);

		out.close();
	}
	
	@Ignore
	@Test
	public void testRemoveRuleIndex0() throws Exception{
		// Data is loaded before the output stream opens; the statistics cover the state after
		// create and remove with a null rule set URI.
		loadOwlDocument();
		
		PrintStream out = new PrintStream(new FileOutputStream("testcases/output/ruleindex0.txt"));
		manager.createRuleIndex(null, "http://store.example/sor/test");
		manager.removeRuleIndex(null, "http://store.example/sor/test");
		
		statTbox(out);
		statAbox(out);
		
		out.close();
	}
	
	@Ignore
	@Test
	public void testRemoveRuleIndex1() throws Exception{
		loadOwlDocument();
		RuleSet rs = creatRuleSet();
		
		PrintStream out = new PrintStream(new FileOutputStream("testcases/output/ruleindex1.txt"));
		// The index is keyed by the URI of the rule set just stored, rather than null as in
		// testRemoveRuleIndex0.
		manager.createRuleIndex(rs.getURI(), "http://store.example/sor/test");
		manager.removeRuleIndex(rs.getURI(), "http://store.example/sor/test");
		
		statTbox(out);
		statAbox(out);
			
		out.close();
	}
	
	@Ignore
	@Test
	public void testRemoveRuleIndex2() throws Exception{
		loadOwlDocument();
		RuleSet rs = creatRuleSet();
		
		PrintStream out = new PrintStream(new FileOutputStream("testcases/output/ruleindex2.txt"));
		manager.createRuleIndex(rs.getURI(), "http://store.example/sor/test");
		// Removal passes the rule set URI to removeAllRuleIndex instead of calling removeRuleIndex
		// with a graph.
		manager.removeAllRuleIndex(rs.getURI());
		
		statTbox(out);
		statAbox(out);
		
		out.close();
	}
	
	@Test
	public void testRemoveRuleIndex3() throws Exception{
		loadOwlDocument();
		RuleSet rs = creatRuleSet();
		
		PrintStream out = new PrintStream(new FileOutputStream("testcases/output/ruleindex3.txt"));
		manager.createRuleIndex(rs.getURI(), "http://store.example/sor/test");
		// This overload takes an array of graph URIs rather than a rule set URI; the one-element
		// array names the graph the index was built on.
		manager.removeAllRuleIndex(new String[]{"http://store.example/sor/test"});
		
		statTbox(out);
		statAbox(out);
		
		out.close();
	}
	
	@Ignore
	@Test
	public void testIncrementalUpdateRuleIndex() throws Exception {
		loadOwlDocument();
		
		RuleSet rs = creatRuleSet();
		manager.createRuleIndex(rs.getURI(), "http://store.example/sor/test");
		
		// Given the same URI used for loading; the returned graph g scopes the DAO calls below.
		Graph g = dao.createGraph("http://store.example/sor/test");
		
		Rule rule = TestUtil.createRule();
		// The rule is added to the set and removed from it again while the index exists.
		manager.addRule(rule);
		manager.addRuleToRuleSet(rs.getURI(), rule.getURI());
		manager.removeRuleFromRuleSet(rs.getURI(), rule.getURI());
		
		// Each add or create below is followed by the matching delete with the same arguments, so
		// every kind of change is made and undone with an index present.
		dao.addSameIndividual(dao.createIndividual("ind1", g), dao.createIndividual("ind2", g), g);
		dao.deleteSameIndividual(dao.createIndividual("ind1", g), dao.createIndividual("ind2", g), g);
		
		CardinalityConcept concept = dao.createCardinalityClass(dao.createProperty("prop", (short)0, g), 10, g);
		dao.deleteClass(concept.getID(), dao.createGraph("http://store.example/sor/test"));
		
		dao.addRelationship(dao.createIndividual("ind", g), dao.createProperty("prop1", (short)32, g), 
				dao.createIndividual("class", g), g);
		dao.deleteRelationship(dao.createIndividual("ind", g), dao.createProperty("prop1", (short)32, g), 
				dao.createIndividual("class", g), g);
		
		dao.addRelationship(dao.createIndividual("ind", g), dao.createProperty("prop2", (short) 16, g), 
				dao.createLiteral("literal", "en", null), g);
		dao.deleteRelationship(dao.createIndividual("ind", g), dao.createProperty("prop2", (short)16, g), 
				dao.createLiteral("literal", "en", null), g);
		
		Property p1 = dao.createProperty("p1", (short)0, g);
		Property p2 = dao.createProperty("p2", (short)0, g);
		// Inverse links are added in both directions before either is deleted.
		dao.addInverseProperty(p1, p2, g);
		dao.addInverseProperty(p2, p1, g);
		dao.deleteInversePropertyOf(p1, p2, g);
		dao.deleteInversePropertyOf(p2, p1, g);
		
		dao.addPropertyDomain(dao.createProperty("p1", (short)0, g), 
				dao.createPrimitiveClass("pp", g), g);
		dao.deletePropertyDomain(dao.createProperty("p1", (short)0, g), 
				dao.createPrimitiveClass("pp", g), g);
		
		// The same range is added twice but deleted once, so a duplicate insertion is exercised.
		dao.addPropertyRange(dao.createProperty("pp", (short) 0, g), dao.createPrimitiveClass("concept", g), g);
		dao.addPropertyRange(dao.createProperty("pp", (short) 0, g), dao.createPrimitiveClass("concept", g), g);
		dao.deletePropertyRange(dao.createProperty("pp", (short) 0, g), dao.createPrimitiveClass("concept", g), g);
		
		concept = dao.createMaxCardinalityClass(dao.createProperty("prop", (short)0, g), 10, g);
		dao.deleteClass(concept.getID(), g);
		
		concept = dao.createMinCardinalityClass(dao.createProperty("prop", (short)0, g), 10, g);
		// Prints the lookup result to standard output before the class is deleted.
		System.out.println(dao.checkMinCardinalityClass(dao.createProperty("prop", (short)0, g), 10, g, null));
		dao.deleteClass(concept.getID(), g);
		
		dao.addInstanceOf(dao.createIndividual("ind", g), dao.createPrimitiveClass("concept", g), g);
		dao.deleteInstanceOf(dao.createIndividual("ind", g), dao.createPrimitiveClass("concept", g), g);
		
		dao.addSubClassOf(dao.createPrimitiveClass("sub", g), dao.createPrimitiveClass("super", g), g);
		dao.deleteSubClassOf(dao.createPrimitiveClass("sub", g), dao.createPrimitiveClass("super", g), g);
		
		dao.addSubPropertyOf(dao.createProperty("p1", (short) 32, g), dao.createProperty("p2", (short)32, g), g);
		dao.deleteSubPropertyOf(dao.createProperty("p1", (short) 32, g), dao.createProperty("p2", (short)32, g), g);
		
		// createIntersectionClass和deleteClass
		ArrayList<Concept> concepts = new ArrayList<Concept>();
		for(int i=0; i<3; i++) {
			concepts.add(dao.createPrimitiveClass("a"+i, g));
		}
		dao.createIntersectionClass(concepts, g);
		// Shuffling hands checkIntersectionClass the operands in a different order from creation;
		// getID throws NullPointerException if the lookup returns null.
		Collections.shuffle(concepts);
		dao.deleteClass(dao.checkIntersectionClass(concepts, g, null).getID(), g);
		
		// The index is removed with the same rule set and graph it was created with.
		manager.removeRuleIndex(rs.getURI(), "http://store.example/sor/test");
	}
	
	/**
	 * The rule is stored with addRule and its URI listed in the set before the set itself is
	 * stored with addRuleSet.
	 */
	public RuleSet creatRuleSet() throws Exception {
		RuleSet rs = TestUtil.createRuleSet();
		Rule r = TestUtil.createRule();
		manager.addRule(r);
		rs.addRule(r.getURI());
		
		manager.addRuleSet(rs);
		return rs;
	}
	
	public void loadOwlDocument() throws Exception {
		int option = 0;
		// Batch mode goes on before startTransaction and off after commit, so the schema and the
		// first two abox entries load in one transaction; TestUtil.abox must hold at least two
		// entries.
		manager.setBatchMode(true);
		manager.startTransaction();
		manager.loadOWLDocument("testcases/dataset/abox/univ-bench-lite.owl", false, "http://store.example/sor/test",
				option);
		
		for(int i=0, size=2; i<size; i++) {
			manager.loadOWLDocument(TestUtil.abox[i], false, "http://store.example/sor/test", option); 
		}
		manager.commit();
		manager.setBatchMode(false);
	}
	
	/**
	 * Same layout as in RuleIndexBugTest: a titled separator, the TestUtil output, a closing rule
	 * and a blank line.
	 */
	public void statTbox(PrintStream out) throws SQLException, SORException{
		out.println("-----------------tbox statistic------------------");
		TestUtil.statTbox(out, 0, Config.getConnection());
		out.println("-------------------------------------------------");
		out.println();
	}
	
	/**
	 * Abox counterpart of statTbox; every test that writes statistics calls statTbox first.
	 */
	public void statAbox(PrintStream out) throws SQLException, SORException{
		out.println("-----------------abox statistic------------------");
		TestUtil.statAbox(out, 0, Config.getConnection());
		out.println("-------------------------------------------------");
		out.println();
	}
	
}
