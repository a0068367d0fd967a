/*
 * Loads three ABox files into one graph from three threads that share one manager, in a store
 * configured with Concurrency=true; each thread loads in batch mode within its own transaction.
 * Errors from the threads are collected in a synchronized list, so they surface on the test thread
 * after the joins. Afterwards the individuals must be exactly the nine listed, with one current
 * type row for each.
 */
package com.ibm.iodt.sor.db;

import static org.junit.Assert.*;

import com.ibm.iodt.sor.OntologyStoreManager;
import com.ibm.iodt.sor.TestStore;
import com.ibm.iodt.sor.TestUtil;
import com.ibm.iodt.sor.utils.Config;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class ConcurrentStoreTest {
	/**
	 * The list is kept sorted, because the manager's result is sorted before the comparison.
	 */
	private static final String[] INDIVIDUALS = {
			"http://www.Department0.University0.example",
			"http://www.Department0.University0.example/Course0",
			"http://www.Department0.University0.example/FullProfessor0",
			"http://www.Department0.University0.example/GraduateStudent0",
			"http://www.Department1.University0.example",
			"http://www.Department1.University0.example/Course0",
			"http://www.Department1.University0.example/FullProfessor0",
			"http://www.Department1.University0.example/GraduateStudent0",
			"http://www.University0.example" };

	/** Three threads load abox[0..2] through one manager, each in its own transaction. */
	@Test(timeout = 120000)
	public void threadsWriteOneStoreThroughOneManager() throws Exception {
		final OntologyStoreManager m = TestStore.install("concurrentsor", "Concurrency=true");
		// The TBox is loaded before any writer starts.
		assertTrue(m.loadOWLDocument(TestStore.TBOX, false, TestStore.GRAPH, 0));
		final List<Throwable> errors = Collections.synchronizedList(new ArrayList<Throwable>());
		Thread[] writers = new Thread[3];
		for (int i = 0; i < writers.length; i++) {
			final String file = TestUtil.abox[i];
			writers[i] = new Thread(() -> {
				try {
					m.setBatchMode(true);
					m.startTransaction();
					m.loadOWLDocument(file, false, TestStore.GRAPH, 0);
					m.commit();
					m.setBatchMode(false);
				} catch (Throwable e) {
					errors.add(e);
				}
			});
			writers[i].start();
		}
		for (Thread t : writers)
			t.join();
		assertEquals(Collections.emptyList(), errors);

		String[] individuals = m.getAllIndividuals();
		Arrays.sort(individuals);
		assertArrayEquals(INDIVIDUALS, individuals);
		try (Connection c = Config.getConnection();
				ResultSet rs = c.createStatement().executeQuery(
						"SELECT COUNT(*), COUNT(DISTINCT u.uri) FROM typeof0 t JOIN uri0 u ON u.id = t.individualid WHERE t.hend IS NULL")) {
			assertTrue(rs.next());
			assertEquals(INDIVIDUALS.length, rs.getInt(1));
			assertEquals(INDIVIDUALS.length, rs.getInt(2));
		}
		m.close();
	}
}
