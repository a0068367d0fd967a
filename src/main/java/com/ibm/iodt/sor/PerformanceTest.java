/*
 * Times a full load of the univ-bench-lite schema plus every TestUtil.abox file in batch mode
 * inside one transaction. It writes the total seconds and the tbox and abox statistics to an
 * output file. Each test gets a new manager, and tearDown clears all tables after it. Every method
 * except class setup carries @Ignore.
 */
package com.ibm.iodt.sor;

import com.ibm.iodt.sor.utils.Config;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Ignore;
import org.junit.Test;

public class PerformanceTest {
	
	public OntologyStoreManager manager = null;

	@BeforeClass
	public static void setUpBeforeClass() throws Exception {
		Config.setConfigFile( new FileInputStream("configuration/sor-db2.cfg"));
		Config.uninstall();
		Config.install();
	}

	@Ignore
	@Before
	public void setUp() throws Exception {
		manager = new OntologyStoreManager();
	}

	@Ignore
	@After
	public void tearDown() throws Exception {
		// Clearing all tables after each test means each load starts from empty tables.
		manager.clearAllTables();
	}
	
	
	@Ignore
	@Test
	public void test1() throws Exception {
		manager.loadNTriple("testcases/dataset/exception.nt", "http://store.example/sor/test");
		System.out.println("finish loading exception.nt");
	}

	@Ignore
	@Test
	public void test2() throws Exception {
		PrintStream out = new PrintStream( new FileOutputStream("testcases/output/test4.txt") );
		try {
		int option = 0;
		// Timing starts before batch mode is enabled and stops after commit, so the statistics
		// queries are not counted.
		long start = System.currentTimeMillis();
		manager.setBatchMode(true);
		manager.startTransaction();
		manager.loadOWLDocument("testcases/dataset/abox/univ-bench-lite.owl", false, "http://store.example/sor/test", option);
		System.out.println("finishing loading " + "testcases/dataset/abox/univ-bench-lite.owl");
		int size = TestUtil.abox.length;
		for (int i=0; i<size; i++) {
			manager.loadOWLDocument(TestUtil.abox[i], false, "http://store.example/sor/test", option);
			System.out.println("finishing loading " + TestUtil.abox[i]);
		}
		manager.commit();  
		long end = System.currentTimeMillis();
		out.println("total loading time, cost = " + ((end-start)/1000.0));
		// Statistics go to the same file as the timing line, each using a connection from Config.
		TestUtil.statTbox(out, 0, Config.getConnection());
		TestUtil.statAbox(out, 0, Config.getConnection());
		} finally {
			// The output file is closed even when a load or the commit throws.
			out.close();
		}
	}
	
}
