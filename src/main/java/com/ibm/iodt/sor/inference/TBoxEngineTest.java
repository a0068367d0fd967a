/*
 * JUnit tests that run the default and the Pellet TBox engines against a university benchmark
 * ontology held in the "default" store. The configuration is installed once per class. Before each
 * test the OWL document is loaded into the test graph, and after each test the store is deleted.
 * Each test writes TBox statistics before and after inference to its own output file, so the two
 * results can be compared.
 */
package com.ibm.iodt.sor.inference;

import com.ibm.iodt.sor.OntologyStoreManager;
import com.ibm.iodt.sor.TestUtil;
import com.ibm.iodt.sor.utils.Config;
import com.ibm.iodt.sor.utils.SORException;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.sql.SQLException;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class TBoxEngineTest {
	private static OntologyStoreManager ontologyStoreManager = null;
	private TBoxEngine engine;
	
	@BeforeClass
	public static void setUpBeforeClass() throws Exception {
		// Uses the DB2 configuration file; uninstall followed by install resets the storage before
		// any test runs.
		Config.setConfigFile(new FileInputStream("configuration/sor-db2.cfg"));
		Config.uninstall();
		Config.install(); 
	}

	@Before
	public void setUp() throws Exception {
		ontologyStoreManager = new OntologyStoreManager();
		this.loadOwlDocument();
	}

	@After
	public void tearDown() throws Exception {
		OntologyStoreManager.deleteOntologyStore("default");
	}
	
	@Test
	public void testDefultTBoxEngine() throws Exception {
		PrintStream out = new PrintStream(new FileOutputStream("testcases/output/default-tbox-engine.txt"));
		this.statTbox(out) ;
			
		engine = TBoxEngineFactory.newDefaultEngine() ;
		// Clearing drops state left by an earlier use before the test graph is set as input and
		// the tbox graph as output.
		engine.clear() ;
		engine.initialize("default", new String[]{"http://sor.example/test"}, "http://sor.example/tbox", true) ;
		engine.doTBoxInference() ;
		
		this.statTbox(out) ;
		
		out.close() ;
	}
	
	@Test
	public void testPelletTBoxEngine() throws Exception {
		PrintStream out = new PrintStream(new FileOutputStream("testcases/output/pellet-tbox-engine.txt"));
		this.loadOwlDocument() ;
		this.statTbox(out) ;
			
		engine = TBoxEngineFactory.newPelletEngine() ;
		engine.clear() ;
		engine.initialize("default", new String[]{"http://sor.example/test"}, "http://sor.example/tbox", true) ;
		engine.doTBoxInference() ;
		
		this.statTbox(out) ;
		
		out.close() ;
	}
	
	public void loadOwlDocument() throws Exception {
		int option = 0 ;
		
		// Batch mode stays on only for the load, and the transaction is committed before it is
		// switched off.
		ontologyStoreManager.setBatchMode(true);

		ontologyStoreManager.startTransaction();
		ontologyStoreManager.loadOWLDocument(
				"testcases/dataset/abox/univ-bench-lite.owl", false,
				"http://sor.example/test", option);
		ontologyStoreManager.commit();

		ontologyStoreManager.setBatchMode(false);
	}
	
	/**
	 * Frames the statistics with separator lines and reads them over the configured connection.
	 */
	public void statTbox(PrintStream out) throws SQLException, SORException {
		out.println("-----------------tbox statistic------------------") ;
		TestUtil.statTbox(out, 0, Config.getConnection()) ;
		out.println("-------------------------------------------------") ;
		out.println() ;	
	}
}
