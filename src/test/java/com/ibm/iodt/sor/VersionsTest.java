/*
 * Covers creating, reading, listing and deleting named versions. A version made from a name alone
 * takes the current time, and one made from a name and a time keeps that time. One made from only
 * a timestamp has no name and is not stored, so the list counts only named versions.
 */
package com.ibm.iodt.sor;

import static org.junit.Assert.*;

import org.junit.Test;

import com.ibm.iodt.sor.element.Version;

public class VersionsTest {
	static final String NS = TestStore.NS, G = TestStore.GRAPH;

	@Test
	public void createsListsAndDeletesVersions() throws Exception {
		OntologyStoreManager m = TestStore.install("versions");
		assertTrue(m.addClass(NS + "A", G));
		long before = System.currentTimeMillis();
		Version v1 = m.createVersion("v1");
		// The version time must lie between two clock readings taken around the call.
		assertTrue(v1.getTimestamp() >= before && v1.getTimestamp() <= System.currentTimeMillis());
		assertTrue(m.addClass(NS + "B", G));
		Version got = m.getVersion("v1");
		assertEquals("v1", got.getName());
		assertEquals(v1.getTimestamp(), got.getTimestamp());
		Version[] all = m.getVersion();
		assertEquals(1, all.length);
		assertEquals("v1", all[0].getName());
		assertEquals(v1.getTimestamp(), all[0].getTimestamp());

		Version timed = m.createVersion("v2", 1000L);
		assertEquals(1000L, timed.getTimestamp());
		assertEquals(1000L, m.getVersion("v2").getTimestamp());
		// without a name nothing is stored
		Version anonymous = m.createVersion(2000L);
		assertNull(anonymous.getName());
		assertEquals(2000L, anonymous.getTimestamp());
		assertEquals(2, m.getVersion().length);

		assertTrue(m.deleteVersion("v1"));
		// Looking up a deleted name returns null.
		assertNull(m.getVersion("v1"));
		assertEquals(1, m.getVersion().length);
		assertEquals("v2", m.getVersion()[0].getName());
		m.close();
	}
}
