/*
 * Measures raw JDBC insert speed against the database named in the DB2 configuration file. Class
 * setup points Config at that file and reinstalls it. Each test's setup creates the store
 * "default" and fetches its DAO. The enabled test sends 20000 literal INSERT statements in one
 * transaction and prints the elapsed seconds. The ignored second test fills a prepared insert
 * through InsertStatementBasic and times only its executeUpdate calls.
 */
package com.ibm.iodt.sor;

import com.ibm.iodt.sor.db.DAO;
import com.ibm.iodt.sor.db.sql.InsertStatementBasic;
import com.ibm.iodt.sor.db.sql.SQLUtils;
import com.ibm.iodt.sor.utils.Config;

import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Ignore;
import org.junit.Test;

public class DB2Test {
	
	/**
	 * Rows inserted per test; at five values per row the first test uses counter values 0 through
	 * 99999.
	 */
	private final int triples = 20000;
	private DAO dao = null;
	
	@BeforeClass
	public static void setUpBeforeClass() throws Exception {
		// Config is pointed at the file before uninstall and install run, so both act on this
		// configuration.
		Config.setConfigFile( new FileInputStream("configuration/sor-db2.cfg"));
		Config.uninstall();
		Config.install();
	}

	@Before
	public void setUp() throws Exception {
		// Creates the store under the same name that getInstance looks up on the next line.
		OntologyStoreManager.newOntologyStore("default");
		dao = DAO.getInstance("default");
	}

	@After
	public void tearDown() throws Exception {
	}

	@Test
	public void testDB2Performance1() throws Exception {
		try {
			long count = 0;
			long start = System.currentTimeMillis();
			Connection conn = Config.getConnection();
			// With autocommit off, all 20000 inserts form one transaction that ends at the single
			// commit below.
			conn.setAutoCommit(false);
			Statement stmt = conn.createStatement();
			
			String sql = "INSERT INTO RELATIONSHIPIND0 (HSTART, SUBJECTID, PREDICATEID, OBJECTID, GRAPHID) VALUES (";
			
			boolean committed = false;
			try {
				for (int i=0; i<triples; i++) {
					// Each row takes five consecutive counter values: i=0 gives VALUES
					// (0,1,2,3,4), and i=1 gives (5,6,7,8,9).
					String query = new StringBuilder(sql).append(count++).append(",")
						.append(count++).append(",")
						.append(count++).append(",")
						.append(count++).append(",")
						.append(count++).append(")")
						.toString();
					stmt.execute(query);
					// Progress is printed at i = 0, 1000, ..., 19000, which makes twenty lines.
					if (i % 1000 == 0) {
						System.out.println( new StringBuilder().append(i).append(" triples").toString() );
					}
				}
				conn.commit();
				committed = true;
			} finally {
				stmt.close();
				// The flag is still false only if an insert or the commit threw, so rollback runs
				// just in that case, and autocommit is restored either way.
				if (!committed) {
					conn.rollback();
				}
				conn.setAutoCommit(true);
			}
			// Elapsed time covers getting the connection, all inserts and the commit.
			System.out.println( new StringBuilder("loading ").append(triples).append(" triples, cost time = ")
				.append(((System.currentTimeMillis()-start)/1000.0))
				.toString());
		} catch (SQLException e) {
			// An SQLException that SQLUtils classifies as 75 prints a marker line instead of
			// failing the test; any other code is rethrown.
			if (SQLUtils.classifySQLException(e) == 75) {
				System.out.println("xxx");
			} else {
				throw e;
			}
		}
	}
	
	@Ignore
	@Test
	public void testDB2Performance2() throws Exception {
		try {
			long cost = 0;
			long count = 0;
			Connection conn = Config.getConnection();
			conn.setAutoCommit(false);
			Statement stmt = conn.createStatement();
			// Builds the insert over the relationshipind table, using the DAO obtained in setUp.
			InsertStatementBasic sql = new InsertStatementBasic( dao.getTableByName("relationshipind").getTable() );
			sql.prepareStatement(conn);
			for (int i=0; i<triples; i++) {
				// Six columns per row, so row i gets the values 6i through 6i+5.
				for (int j=0; j<6; j++) {
					sql.setValue(j, count++);
				}
				// Only executeUpdate is timed, so value binding, progress output and the commit
				// are left out of cost.
				long start = System.currentTimeMillis();
				sql.executeUpdate();
				cost = cost + (System.currentTimeMillis()-start);
				if (i % 1000 == 0) {
					System.out.println( new StringBuilder().append(i).append(" triples").toString() );
				}
			}
			stmt.close(); 
			conn.commit();
			conn.setAutoCommit(true);
			System.out.println( new StringBuilder("loading ").append(triples).append(" triples, cost time = ")
				.append((cost/1000.0))
				.toString());
		} catch (SQLException e) {
			if (SQLUtils.classifySQLException(e) == 75) {
				System.out.println("xxx");
			} else {
				throw e;
			}
		}
	}
	
}
