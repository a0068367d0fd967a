/*
 * Creates, selects and deletes named ontology stores through OntologyStoreManager's static methods
 * and instances. The name map and table checks confirm that each store keeps its own content and
 * tables. The second test checks that a new store takes the lowest free id and starts without the
 * deleted store's content.
 */
package com.ibm.iodt.sor;

import static org.junit.Assert.*;

import java.util.HashMap;

import org.junit.Test;

public class OntologyStoreTest {
	/** Create, list, select and delete stores; each store keeps its own content. */
	@Test
	public void managesStores() throws Exception {
		OntologyStoreManager main = TestStore.install("stores");
		assertTrue(OntologyStoreManager.newOntologyStore("a"));
		assertTrue(OntologyStoreManager.getKBNameMap().containsKey("a"));
		// Constructing a manager with a new name is expected to create store b, so the map then
		// holds three names.
		OntologyStoreManager b = new OntologyStoreManager("b");
		HashMap<String, Integer> map = OntologyStoreManager.getKBNameMap();
		// The three entries are default from install, a from newOntologyStore and b from the
		// constructor.
		assertEquals(3, map.size());
		assertEquals(map.get("b").intValue(), b.getDefaultOntologyStore());
		assertEquals(map.get("default").intValue(), main.getDefaultOntologyStore());
		// Selecting a through manager b returns true, yet b still lists no graphs after a is
		// loaded below.
		assertTrue(b.selectOntologyStore("a"));
		OntologyStoreManager a = new OntologyStoreManager("a");
		assertTrue(a.loadOWLDocument(TestStore.TBOX, false, TestStore.GRAPH,
				OntologyStoreManager.WITHOUT_CHECK_CONSISTENCY));
		assertEquals(1, a.getAllNamedGraphs().length);
		assertEquals(0, b.getAllNamedGraphs().length);
		assertTrue(OntologyStoreManager.deleteOntologyStore("a"));
		assertFalse(OntologyStoreManager.getKBNameMap().containsKey("a"));
		// Tables are named CLASS plus the store id, so the map read before the delete still gives
		// a's id for this check.
		assertFalse(InstallTest.tableExists("CLASS" + map.get("a")));
		assertTrue(InstallTest.tableExists("CLASS" + map.get("b")));
		b.close();
	}

	/** A new store takes the lowest free id, so a deleted store's id is used again, without its content. */
	@Test
	public void reusesLowestFreeId() throws Exception {
		TestStore.install("storeids");
		assertTrue(new OntologyStoreManager("a").loadOWLDocument(TestStore.TBOX, false, TestStore.GRAPH,
				OntologyStoreManager.WITHOUT_CHECK_CONSISTENCY));
		OntologyStoreManager.newOntologyStore("b");
		int a = OntologyStoreManager.getKBNameMap().get("a");
		assertTrue(OntologyStoreManager.deleteOntologyStore("a"));
		assertTrue(OntologyStoreManager.newOntologyStore("c"));
		// c takes the id that a freed, yet starts with no named graphs.
		assertEquals(a, OntologyStoreManager.getKBNameMap().get("c").intValue());
		assertEquals(0, new OntologyStoreManager("c").getAllNamedGraphs().length);
	}
}
