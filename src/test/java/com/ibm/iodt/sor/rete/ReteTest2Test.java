package com.ibm.iodt.sor.rete;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import com.ibm.iodt.sor.OntologyStoreManager;
import com.ibm.iodt.sor.TestStore;
import com.ibm.iodt.sor.utils.Config;

public class ReteTest2Test {
	/**
	 * ReteTest2 reads kb 5 of configuration/sor-db2.cfg's database (target/derby/sordb): install
	 * it, create stores up to id 5, load the TBox and an ABox into store 5, give graph 0 (which the
	 * loader never writes) the rows the driver reads, then run the benchmark. The network writes
	 * what it derives to graph 1, so the open rows of graph 1 after the run are those it derived
	 * at its activation.
	 */
	@Test
	public void runsToItsEnd() throws Exception {
		TestStore.install("sordb").close();
		// The reinstall keeps the tables of the RETE1 network of an earlier run: drop them, or the
		// driver restores that network in place of building it for the new data.
		Connection conn = Config.getConnection();
		ResultSet tables = conn.getMetaData().getTables(null, null, "RETE1%", null);
		while (tables.next())
			conn.createStatement().executeUpdate("DROP TABLE " + tables.getString(2) + "." + tables.getString(3));
		for (int i = 1; i <= 5; i++)
			assertTrue(OntologyStoreManager.newOntologyStore("kb" + i));
		assertEquals(Integer.valueOf(5), OntologyStoreManager.getKBNameMap().get("kb5"));
		OntologyStoreManager kb5 = new OntologyStoreManager("kb5");
		assertTrue(kb5.loadOWLDocument(TestStore.TBOX, false, TestStore.GRAPH, OntologyStoreManager.WITHOUT_CHECK_CONSISTENCY));
		assertTrue(kb5.loadOWLDocument("testcases/dataset/abox/1-ub-lite-univ0-dept0.owl", true, TestStore.GRAPH, OntologyStoreManager.WITHOUT_CHECK_CONSISTENCY));
		kb5.close();
		// 500 open rows in graph 0: 100 chains of 4 subOrganizationOf edges, joined by memberOf
		// edges, and the transitivity of subOrganizationOf in graph 0, so 6 rows derive per chain.
		long sub = id(conn, "subOrganizationOf"), member = id(conn, "memberOf");
		PreparedStatement ps = conn.prepareStatement("INSERT INTO relationshipind5 (hstart, hend, subjectid, predicateid, objectid, graphid) VALUES (?, NULL, ?, ?, ?, ?)");
		for (int i = 0; i < 500; i++) {
			long[] values = { 100, 100000 + i, i % 5 == 4 ? member : sub, 100001 + i, 0 };
			for (int j = 0; j < values.length; j++)
				ps.setLong(j + 1, values[j]);
			ps.executeUpdate();
		}
		ps = conn.prepareStatement("INSERT INTO property_tra5 (hstart, hend, id, graphid) VALUES (?, NULL, ?, ?)");
		ps.setLong(1, 100);
		ps.setLong(2, sub);
		ps.setLong(3, 0);
		ps.executeUpdate();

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
		Matcher selected = Pattern.compile("Selected (\\d+) relations for delta.").matcher(buffer.toString());
		assertTrue(selected.find() && Integer.parseInt(selected.group(1)) > 0);
		// The removal closes derived rows and the re-addition derives them again.
		Set<String> derived = rows(conn, "hstart = (SELECT MIN(hstart) FROM relationshipind5 WHERE graphid = ?)");
		assertEquals(600, derived.size());
		assertEquals(derived, rows(conn, "hend IS NULL"));
		assertTrue(rows(conn, "hend IS NOT NULL").size() > 0);
		conn.close();
	}

	private static long id(Connection conn, String name) throws Exception {
		PreparedStatement ps = conn.prepareStatement("SELECT id FROM uri5 WHERE uri = ?");
		ps.setString(1, TestStore.NS + name);
		ResultSet rs = ps.executeQuery();
		assertTrue(rs.next());
		long id = rs.getLong(1);
		rs.close();
		return id;
	}

	/** The triples of graph 1's rows that meet the condition. */
	private static Set<String> rows(Connection conn, String condition) throws Exception {
		Set<String> rows = new HashSet<String>();
		PreparedStatement ps = conn.prepareStatement("SELECT subjectid, predicateid, objectid FROM relationshipind5 WHERE graphid = ? AND " + condition);
		for (int i = 1; i <= ps.getParameterMetaData().getParameterCount(); i++)
			ps.setLong(i, 1);
		ResultSet rs = ps.executeQuery();
		while (rs.next())
			rows.add(rs.getLong(1) + " " + rs.getLong(2) + " " + rs.getLong(3));
		rs.close();
		return rows;
	}
}
