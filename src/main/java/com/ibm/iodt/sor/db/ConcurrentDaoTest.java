/*
 * Starts concurrent SPARQL DAO threads that share one static manager created after the
 * configuration is set. main builds every thread, each with its own indexed log file, before
 * starting any of them. load bulk-loads the univ-bench-lite ontology and every file in the abox
 * directory in batch mode inside one transaction, then commits and leaves batch mode.
 */
package com.ibm.iodt.sor.db;

import com.ibm.iodt.sor.OntologyStoreManager;
import com.ibm.iodt.sor.TestUtil;
import com.ibm.iodt.sor.utils.Config;

import java.io.File;
import java.io.FileInputStream;

public class ConcurrentDaoTest
{
	private static OntologyStoreManager manager = null;
	private static int option = 0;

	public static void main(String[] args) throws Exception {
		Config.setConfigFile(new FileInputStream("configuration/sor-db2.cfg"));
		manager = new OntologyStoreManager();
		// With size 1 only one thread is created, and it logs to log0.txt under testcases/output2.
		int size = 1;
		SparqlDaoThread[] sparqlThread = new SparqlDaoThread[size];
		for (int i = 0; i < size; i++) {
			sparqlThread[i] = new SparqlDaoThread("./testcases/output2/log"+i+".txt");
		}
		for(int i = 0; i < size; i++ ){
			sparqlThread[i].start();
		}
	}
	
	public static void load() throws Exception {
		manager.setBatchMode(true);
		manager.startTransaction();
		manager.loadOWLDocument("testcases/dataset/abox/univ-bench-lite.owl", false, "http://sor.example/test", option);
		File file = new File(TestUtil.abox[0]);
		// File.listFiles returns null when the path is not a directory, so TestUtil.abox[0] must
		// name a directory.
		File[] files = file.listFiles();
		int size = files.length;
		for (int i = 0; i < size; i++) {
			manager.loadOWLDocument(files[i].getAbsolutePath(), false, "http://sor.example/test", option);
			System.out.println("finish loading " + files[i].getName());
		}
		// The commit comes only after the last file is loaded, so all documents are committed
		// together.
		manager.commit();
		manager.setBatchMode(false);
	}
}
