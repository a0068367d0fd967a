/*
 * Loads the univ-bench-lite schema and then each TestUtil.abox file into one test graph in several
 * modes: plain, inside a transaction, batch plus transaction, option 2, and from input streams.
 * Each loading test then writes tbox and abox statistics to its own output file. Config is
 * installed once per class, and every test gets a new OntologyStoreManager.
 */
package com.ibm.iodt.sor;

import com.ibm.iodt.sor.utils.Config;
import com.ibm.iodt.sor.utils.SORException;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.sql.SQLException;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Ignore;
import org.junit.Test;

public class OnotlogyStoreManagerTest {

	private OntologyStoreManager ontologyStoreManager = null;
	
	@BeforeClass
	public static void setUpBeforeClass() throws Exception {
		Config.setConfigFile( new FileInputStream("configuration/sor-db2.cfg"));
		Config.uninstall();
		Config.install();
	}

	@Before
	public void setUp() throws Exception {
		ontologyStoreManager = new OntologyStoreManager();
	}

	@After
	public void tearDown() throws Exception {
	}
	
	@Ignore
	@Test
	public void test() throws Exception {
		ontologyStoreManager.loadOWLDocument("testcases/dataset/abox/univ-bench-lite.owl", false,
				"http://store.example/sor/test", 0);
		// After loading the schema, asks whether the given term URI is known in the test graph;
		// the third argument is passed as null.
		boolean has = ontologyStoreManager.checkTermByURI("http://www.w3.org/2001/XMLSchema#nonPositiveInteger", "http://store.example/sor/test", null);
		System.out.println(has);
	}

	@Ignore
	@Test
	public void testLoadWithoutPMT() throws Exception {
		PrintStream out = new PrintStream( new FileOutputStream("testcases/output/load-without-pmt.txt") );
		int option = 0;
		// The schema document is loaded first, then each abox file in array order, all with the
		// same option and without overwrite.
		ontologyStoreManager.loadOWLDocument("testcases/dataset/abox/univ-bench-lite.owl", false, "http://store.example/sor/test", option);
		int size = TestUtil.abox.length;
		for (int i=0; i<size; i++) {
			ontologyStoreManager.loadOWLDocument(TestUtil.abox[i], false, "http://store.example/sor/test", option);
		}
		statTbox(out);
		statAbox(out);
		out.close();
	}
	
	@Ignore
	@Test
	public void testLoadWithPMT() throws Exception {
		PrintStream out = new PrintStream( new FileOutputStream("testcases/output/load-with-pmt.txt") );
		int option = 0;
		// startTransaction before the loads and commit after them wrap every document in one
		// transaction, unlike testLoadWithoutPMT, which has neither call.
		ontologyStoreManager.startTransaction();
		ontologyStoreManager.loadOWLDocument("testcases/dataset/abox/univ-bench-lite.owl", false, "http://store.example/sor/test", option);
		int size = TestUtil.abox.length;
		for (int i=0; i<size; i++) {
			ontologyStoreManager.loadOWLDocument(TestUtil.abox[i], false, "http://store.example/sor/test", option);
		}
		ontologyStoreManager.commit();
		statTbox(out);
		statAbox(out);
		out.close();
	}
	
	@Ignore
	@Test
	public void testLoadBatchWithPMT() throws Exception {
		PrintStream out = new PrintStream( new FileOutputStream("testcases/output/load-batch-with-pmt.txt") );
		int option = 0;
		// Batch mode is switched on before the transaction starts and off only after commit, so it
		// brackets the whole transaction.
		ontologyStoreManager.setBatchMode(true);
		ontologyStoreManager.startTransaction();
		ontologyStoreManager.loadOWLDocument("testcases/dataset/abox/univ-bench-lite.owl", false, "http://store.example/sor/test", option);
		int size = TestUtil.abox.length;
		for (int i=0; i<size; i++) {
			ontologyStoreManager.loadOWLDocument(TestUtil.abox[i], false, "http://store.example/sor/test", option);
		}
		ontologyStoreManager.commit();
		ontologyStoreManager.setBatchMode(false);
		statTbox(out);
		statAbox(out);
		out.close();
	}
	
	@Ignore
	@Test
	public void testLoadWithConsistencyCheck() throws Exception {
		PrintStream out = new PrintStream( new FileOutputStream("testcases/output/load-with-consistency-check.txt") );
		// Same sequence as testLoadBatchWithPMT except that option is 2 rather than 0.
		int option = 2;
		ontologyStoreManager.setBatchMode(true);
		ontologyStoreManager.startTransaction();
		ontologyStoreManager.loadOWLDocument("testcases/dataset/abox/univ-bench-lite.owl", false, "http://store.example/sor/test", option);
		int size = TestUtil.abox.length;
		for (int i=0; i<size; i++) {
			ontologyStoreManager.loadOWLDocument(TestUtil.abox[i], false, "http://store.example/sor/test", option);
		}
		ontologyStoreManager.commit();
		ontologyStoreManager.setBatchMode(false);
		statTbox(out);
		statAbox(out);
		out.close();
	}
	
	@Ignore
	@Test
	public void testLoadFromStream() throws Exception {
		PrintStream out = new PrintStream( new FileOutputStream("testcases/output/load-from-inputstream.txt") );
		int option = 2;
		ontologyStoreManager.setBatchMode(true);
		ontologyStoreManager.startTransaction();
		// The stream variant passes null as ontologyURI; every other argument matches the
		// file-path loads.
		ontologyStoreManager.loadOWLDocument(new FileInputStream("testcases/dataset/abox/univ-bench-lite.owl"), null, false, "http://store.example/sor/test", option);
		int size = TestUtil.abox.length;
		for (int i=0; i<size; i++) {
			ontologyStoreManager.loadOWLDocument(new FileInputStream(TestUtil.abox[i]), null, false, "http://store.example/sor/test", option);
		}
		ontologyStoreManager.commit();
		ontologyStoreManager.setBatchMode(false);
		statTbox(out);
		statAbox(out);
		out.close();
	}

	
	/**
	 * Writes a header, the tbox statistics from TestUtil (argument 0, a connection from Config), a
	 * footer and a blank line; statAbox below follows the same layout.
	 */
	public void statTbox(PrintStream out) throws SQLException, SORException {
		out.println("-----------------tbox statistic------------------");
		TestUtil.statTbox(out, 0, Config.getConnection());
		out.println("-------------------------------------------------");
		out.println();
	}
	
	public void statAbox(PrintStream out) throws SQLException, SORException {
		out.println("-----------------abox statistic------------------");
		TestUtil.statAbox(out, 0, Config.getConnection());
		out.println("-------------------------------------------------");
		out.println();
	}
	
}
