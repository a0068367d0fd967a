package com.ibm.iodt.sor;

import com.ibm.iodt.sor.utils.Config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

/**
 * Test helper: points the configuration of configuration/sor-db2.cfg at an
 * embedded Derby database of its own under target/derby/, with the given
 * settings changed, and installs the schema afresh.
 */
public class TestStore {
	public static final String NS = "http://univ-bench.example/univ-bench-lite.owl#";
	public static final String TBOX = "testcases/dataset/abox/univ-bench-lite.owl";
	public static final String GRAPH = "http://store.example/sor/test";

	/** Configures database <code>name</code>; settings are "Key=value" pairs. */
	public static void configure(String name, String... settings) throws Exception {
		Properties props = new Properties();
		try (InputStream in = new FileInputStream("configuration/sor-db2.cfg")) {
			props.load(in);
		}
		props.setProperty("Database", "jdbc:derby:target/derby/" + name + ";create=true");
		for (String setting : settings) {
			String[] pair = setting.split("=", 2);
			props.setProperty(pair[0], pair[1]);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		props.store(out, null);
		Config.setConfigFile(new ByteArrayInputStream(out.toByteArray()));
	}

	/** Configures database <code>name</code>, reinstalls it and opens the default store. */
	public static OntologyStoreManager install(String name, String... settings) throws Exception {
		configure(name, settings);
		Config.uninstall();
		Config.install();
		return new OntologyStoreManager();
	}
}
