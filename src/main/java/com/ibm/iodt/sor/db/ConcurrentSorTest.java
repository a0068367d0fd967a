/*
 * Loads univ-bench-lite.owl on a "tbox loader" thread, then two documents from TestUtil.abox on
 * two "abox loader" threads. All three threads share one OntologyStoreManager, which is built
 * after the configuration file configuration/sor-db2-concurrent.cfg is set and reinstalled. The
 * tbox thread is joined before any abox thread starts, so only the two abox loads overlap.
 */
package com.ibm.iodt.sor.db;

import com.ibm.iodt.sor.OntologyStoreManager;
import com.ibm.iodt.sor.TestUtil;
import com.ibm.iodt.sor.utils.Config;

import java.io.FileInputStream;

public class ConcurrentSorTest {
  private static OntologyStoreManager ontologyStoreManager;

  public static void main(String[] args) throws Exception {
    Config.setConfigFile(new FileInputStream(
        "configuration/sor-db2-concurrent.cfg"));
    Config.uninstall();
    Config.install();
    ontologyStoreManager = new OntologyStoreManager();
    DAO.getInstance("default");
    SorThread tboxThread = new SorThread("tbox loader", ontologyStoreManager);
    tboxThread.setDoc("testcases/dataset/abox/univ-bench-lite.owl",
        "http://www.ibm.com/sor/test");
    tboxThread.start();
    try {
      // Waiting for the tbox loader to finish orders the tbox load ahead of the abox loads.
      tboxThread.join();
    } catch (InterruptedException ie) {}
    // Two threads means the first two entries of TestUtil.abox are loaded, so that array needs at
    // least two elements.
    int size = 2;
    SorThread[] aboxThread = new SorThread[size];
    for (int i = 0; i < size; i++) {
      aboxThread[i] = new SorThread("abox loader-" + i, ontologyStoreManager);
      aboxThread[i].setDoc(TestUtil.abox[i], "http://www.ibm.com/sor/test");
    }
    // All threads are built before any starts. main never joins them, so it returns while both
    // loads may still be running.
    for (int i = 0; i < size; i++)
      aboxThread[i].start();
  }

}
