package com.ibm.iodt.sor.rete;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import com.ibm.iodt.sor.OntologyStoreManager;
import com.ibm.iodt.sor.TestStore;

public class ReteTest2Test {
	/**
	 * ReteTest2 reads kb 5 of configuration/sor-db2.cfg's database (target/derby/sordb): install
	 * it, create stores up to id 5, load the TBox and an ABox into store 5, then run the benchmark.
	 */
	@Test
	public void runsToItsEnd() throws Exception {
		TestStore.install("sordb").close();
		for (int i = 1; i <= 5; i++)
			assertTrue(OntologyStoreManager.newOntologyStore("kb" + i));
		assertEquals(Integer.valueOf(5), OntologyStoreManager.getKBNameMap().get("kb5"));
		OntologyStoreManager kb5 = new OntologyStoreManager("kb5");
		assertTrue(kb5.loadOWLDocument(TestStore.TBOX, false, TestStore.GRAPH, OntologyStoreManager.WITHOUT_CHECK_CONSISTENCY));
		assertTrue(kb5.loadOWLDocument("testcases/dataset/abox/1-ub-lite-univ0-dept0.owl", true, TestStore.GRAPH, OntologyStoreManager.WITHOUT_CHECK_CONSISTENCY));
		kb5.close();

		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try {
			ReteTest2.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		System.out.print(buffer);
		assertTrue(buffer.toString().contains("----------Plus inference: "));
	}
}
