/*
 * Checks the exclusive latches of LatchFactory for the "default" store. While the first latch is
 * held, a lock call from another thread blocks, yet two SPARQL engines can still open and read
 * result sets. Releasing the first latch lets the waiting thread acquire its own.
 */
package com.ibm.iodt.sor.db;

import static org.junit.Assert.*;

import com.ibm.iodt.sor.SPARQLQueryEngine;
import com.ibm.iodt.sor.TestStore;
import com.ibm.iodt.sor.query.SPARQLResultSet;


import org.junit.Test;

public class LatchRuleTest {
	/** A second exclusive latch waits for the first; readers go on meanwhile, side by side. */
	@Test(timeout = 120000)
	public void secondWriterWaitsWhileReadersGoOn() throws Exception {
		TestStore.install("latchrule", "Concurrency=true").loadOWLDocument(TestStore.TBOX, false, TestStore.GRAPH, 0);
		Latch first = LatchFactory.newELatch("default");
		final Latch second = LatchFactory.newELatch("default");
		assertTrue(first.lock());
		// A one-element array lets the lambda hand its result back.
		final boolean[] got = new boolean[1];
		Thread writer = new Thread(() -> {
			try {
				got[0] = second.lock();
			} catch (Exception e) {
			}
		});
		writer.start();

		SPARQLQueryEngine reader1 = new SPARQLQueryEngine("default", TestStore.GRAPH);
		SPARQLQueryEngine reader2 = new SPARQLQueryEngine("default", TestStore.GRAPH);
		SPARQLResultSet open = reader1.getSPARQLResultSet(
				"SELECT ?x WHERE { ?x <http://www.w3.org/2000/01/rdf-schema#subClassOf> <" + TestStore.NS + "Person> . }");
		// reader1 keeps its result set open while reader2 queries.
		assertTrue(open.next());
		SPARQLResultSet rs = reader2.getSPARQLResultSet(
				"SELECT ?x WHERE { <" + TestStore.NS + "Woman> <http://www.w3.org/2000/01/rdf-schema#subClassOf> ?x . }");
		assertTrue(rs.next());
		rs.close();
		open.close();
		reader1.close();
		reader2.close();

		writer.join(1000);
		// After one second the thread must still be alive, that is, still blocked on the latch.
		assertTrue(writer.isAlive());
		first.unlock();
		writer.join();
		assertTrue(got[0]);
		second.unlock();
	}
}
