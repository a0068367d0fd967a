/*
 * Loads an N-Triples file into a named graph through OntologyStoreManager, then runs an
 * unrestricted SPARQL pattern with that graph as the default and prints every result row. Class
 * setup installs the DB2 configuration, and each test gets a fresh manager and an engine bound to
 * store "default".
 */
package com.ibm.iodt.sor;

import com.ibm.iodt.sor.query.SPARQLResultSet;
import com.ibm.iodt.sor.utils.Config;

import java.io.FileInputStream;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class NTParserTest {

	protected OntologyStoreManager manager = null;
	protected SPARQLQueryEngine engine = null;
	
	@BeforeClass
	public static void setUpBeforeClass() throws Exception {
		Config.setConfigFile(new FileInputStream("configuration/sor-db2.cfg"));
		Config.uninstall();
		Config.install();
	}

	@Before
	public void setUp() throws Exception {
		manager = new OntologyStoreManager();
		engine = new SPARQLQueryEngine("default");
	}

	@Test
	public void testNTParser() throws Exception {
		manager.loadNTriple("testcases/dataset/nt/exception.nt", "http://store.example/sor/test");
		String query = "SELECT ?s ?p ?o " +
							 "WHERE " +
								 "{ ?s ?p ?o. }";
		// The default graph is set to the URI the file was loaded into, so the pattern is
		// evaluated against the data just loaded.
		engine.setDefaultGraph("http://store.example/sor/test");
		SPARQLResultSet rs = engine.getSPARQLResultSet(query);
		print(rs);
	}
	
	/**
	 * Each row prints each variable's value, then its name in angle brackets, then spaces, and
	 * ends with "#", e.g. "a<s>   b<p>   c<o>   #".
	 */
	protected void print(SPARQLResultSet rs) throws Exception {
		while (rs.next()) {
			List<String> list = rs.getVariableNameList();
			for (int j=0; j<list.size(); j++) {
				System.out.print(new StringBuilder().append(rs.getString(list.get(j)))
													.append("<").append(list.get(j)).append(">")
													.append("   ")
													.toString());
			}
			System.out.println("#");
		}
	}
	
}
