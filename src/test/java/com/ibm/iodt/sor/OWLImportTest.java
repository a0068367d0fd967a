package com.ibm.iodt.sor;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class OWLImportTest {
	@Test
	public void loadsFile() throws Exception {
		OntologyStoreManager m = TestStore.install("owlimport");
		assertTrue(m.loadOWLDocument(TestStore.TBOX, false, TestStore.GRAPH, OntologyStoreManager.WITHOUT_CHECK_CONSISTENCY));
		List<String> classes = Arrays.asList(m.getAllClasses());
		assertTrue(classes.contains(TestStore.NS + "Woman"));
		m.close();
	}
}
