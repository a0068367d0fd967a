/*
 * Drives install and uninstall through Config and checks, through JDBC table metadata, that the KB
 * table and a store's CLASS table appear and disappear. tableExists opens its own connection and
 * closes it, together with the result set, through try-with-resources. A second test feeds an
 * in-memory configuration and expects setConfigFile to throw SORException.
 */
package com.ibm.iodt.sor;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.ResultSet;

import com.ibm.iodt.sor.utils.Config;
import com.ibm.iodt.sor.utils.SORException;

import org.junit.Test;

public class InstallTest {
	static boolean tableExists(String name) throws Exception {
		try (Connection con = Config.getConnection();
				ResultSet rs = con.getMetaData().getTables(null, "DB2ADMIN", name, null)) {
			return rs.next();
		}
	}

	/** The configuration file, install and uninstall create and drop the schema. */
	@Test
	public void installsAndUninstalls() throws Exception {
		try (InputStream in = new FileInputStream("configuration/sor-db2.cfg")) {
			assertTrue(Config.setConfigFile(in));
		}
		// Uninstalling first removes any schema left by an earlier run, so the KB check starts
		// from an absent table.
		Config.uninstall();
		assertFalse(tableExists("KB"));
		assertTrue(Config.install());
		assertTrue(OntologyStoreManager.getKBNameMap().containsKey("default"));
		OntologyStoreManager m = new OntologyStoreManager();
		assertTrue(m.loadOWLDocument(TestStore.TBOX, false, TestStore.GRAPH,
				OntologyStoreManager.WITHOUT_CHECK_CONSISTENCY));
		// The load creates the class table named CLASS plus the store id.
		assertTrue(tableExists("CLASS0"));
		m.close();
		assertTrue(Config.uninstall());
		assertFalse(tableExists("KB"));
		assertFalse(tableExists("CLASS0"));
		assertTrue(OntologyStoreManager.getKBNameMap().isEmpty());
	}

	/** A configuration without a required key is refused. */
	@Test
	public void missingKeyIsRefused() throws Exception {
		// The configuration holds the other keys, so the refusal comes from the missing
		// Concurrency key.
		String cfg = "Database=jdbc:derby:target/derby/installkey;create=true\n"
				+ "Driver=org.apache.derby.jdbc.EmbeddedDriver\nUser=db2admin\nPassword=db2admin\n"
				+ "ConnectionPool=false\nWAS=false\nWithReasoning=true\nRDF=false\nTboxEngine=default\n";
		try {
			Config.setConfigFile(new ByteArrayInputStream(cfg.getBytes("ISO-8859-1")));
			fail("no Concurrency key");
		} catch (SORException e) {
		}
	}
}
