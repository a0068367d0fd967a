/*
 * Runs two TBox engines over one stored graph that holds a small test ontology and
 * univ-bench-lite. The subclass and subproperty rows each engine writes to its own output graph
 * are read straight from the database tables. The results are shortened names, which must contain
 * EXPECTED and a few univ-bench pairs and must not contain certain reversed pairs. The store is
 * configured with TboxEngine=pellet, and the second test relies on that.
 */
package com.ibm.iodt.sor.inference;

import static org.junit.Assert.*;

import com.ibm.iodt.sor.OntologyStoreManager;
import com.ibm.iodt.sor.TestStore;
import com.ibm.iodt.sor.db.DAO;
import com.ibm.iodt.sor.utils.Config;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

/** Both TBox engines classify a stored TBox into an output graph. */
public class TBoxClassificationTest {
	static final String T = "http://classify.example/t#";
	static final String U = TestStore.NS;
	/**
	 * Each entry reads "sub<super", with T's namespace cut off.
	 */
	static final String[] EXPECTED = { "A<B", "A<C", "B<C", "G<E", "D<A", "D<B", "D<C", "D<F", "F<B", "F<C",
			"p<q", "p<r", "q<r" };

	@BeforeClass
	public static void load() throws Exception {
		OntologyStoreManager m = TestStore.install("tboxclassify", "TboxEngine=pellet");
		m.loadOWLDocument("src/test/resources/classify.owl", false, TestStore.GRAPH, 0);
		m.loadOWLDocument(TestStore.TBOX, false, TestStore.GRAPH, 0);
	}

	/** Runs the engine on the test graph and returns the subsumptions written to the output graph. */
	static Set<String> classify(TBoxEngine engine, String out) throws Exception {
		// The engine is cleared before and after its run, because the pellet engine is a shared
		// instance.
		engine.clear();
		engine.initialize("default", new String[] { TestStore.GRAPH }, out, false);
		engine.doTBoxInference();
		engine.clear();
		// The output graph's id restricts the rows to what this run wrote.
		long g = DAO.getInstance("default").checkGraph(out).getID();
		Set<String> found = new HashSet<String>();
		try (Connection c = Config.getConnection()) {
			for (String table : new String[] { "subclassof0", "subpropertyof0" }) {
				PreparedStatement ps = c.prepareStatement("SELECT u1.uri, u2.uri FROM " + table
						+ " s, uri0 u1, uri0 u2 WHERE s.subid = u1.id AND s.superid = u2.id AND s.graphid = ?");
				ps.setLong(1, g);
				ResultSet rs = ps.executeQuery();
				while (rs.next())
					found.add(name(rs.getString(1)) + "<" + name(rs.getString(2)));
				rs.close();
				ps.close();
			}
		}
		return found;
	}

	static String name(String uri) {
		// T URIs become bare local names, univ-bench URIs get "ub:", and others stay whole; for
		// example U + "Chair" gives "ub:Chair".
		return uri.startsWith(T) ? uri.substring(T.length()) : uri.startsWith(U) ? "ub:" + uri.substring(U.length()) : uri;
	}

	static void check(Set<String> found) {
		assertTrue(found.toString(), found.containsAll(Arrays.asList(EXPECTED)));
		assertTrue(found.toString(), found.containsAll(Arrays.asList("ub:Chair<ub:Employee", "ub:headOf<ub:worksFor",
				"ub:FullProfessor<ub:Employee", "ub:FullProfessor<ub:Person")));
		// Subsumption runs one way: with D<F expected, F<D must be absent, and so must the reverse
		// of Chair<Employee.
		assertFalse(found.toString(), found.contains("F<D") || found.contains("ub:Employee<ub:Chair"));
	}

	@Test
	public void defaultEngineClassifies() throws Exception {
		check(classify(TBoxEngineFactory.newDefaultEngine(), "http://store.example/sor/default-out"));
	}

	@Test
	public void pelletEngineClassifies() throws Exception {
		TBoxEngine engine = Config.getTBoxEngine();
		// With TboxEngine=pellet, Config hands out the same instance that the factory's pellet
		// method returns.
		assertSame(TBoxEngineFactory.newPelletEngine(), engine);
		check(classify(engine, "http://store.example/sor/pellet-out"));
	}
}
