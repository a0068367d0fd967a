/*
 * Single-process load run against the concurrent configuration. run() reinstalls Config, builds an
 * OntologyStoreManager, loads univ-bench-lite.owl, waits ten seconds and then loads
 * TestUtil.abox[0]. stat() writes tbox and then abox statistics from TestUtil into
 * testcases/output/concurrent-load.txt, each under its own header block. main calls only run(), so
 * no statistics are written from here.
 */
package com.ibm.iodt.sor.db;

import com.ibm.iodt.sor.OntologyStoreManager;
import com.ibm.iodt.sor.TestUtil;
import com.ibm.iodt.sor.utils.Config;
import com.ibm.iodt.sor.utils.SORException;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.sql.SQLException;

public class MultiSorTest {
  private OntologyStoreManager ontologyStoreManager;

  public MultiSorTest() {
  }
  
  public void run() throws Exception {
    Config.setConfigFile(new FileInputStream(
        "configuration/sor-db2-concurrent.cfg"));
    Config.uninstall();
    Config.install();
    ontologyStoreManager = new OntologyStoreManager();
    int option = 0;
    ontologyStoreManager.loadOWLDocument(
        "testcases/dataset/abox/univ-bench-lite.owl", false,
        "http://www.ibm.com/sor/test", option);
    // Thread.sleep takes milliseconds, so the second load starts at least 10 s after the first
    // returns. An interrupt just ends the wait early.
    try {
      Thread.sleep(10000);
    } catch (InterruptedException ie) {}
    ontologyStoreManager.loadOWLDocument(TestUtil.abox[0], false,
        "http://www.ibm.com/sor/test", option);
  }

  /**
   * The output file is created anew on each call, so earlier statistics are replaced. The config
   * file is set again here because stat() can run without run().
   */
  public void stat() throws Exception {
    PrintStream out = new PrintStream(new FileOutputStream(
        "testcases/output/concurrent-load.txt"));
    Config.setConfigFile(new FileInputStream(
        "configuration/sor-db2-concurrent.cfg"));
    statTbox(out);
    statAbox(out);
    out.close();
  }

  public void statTbox(PrintStream out) throws SQLException, SORException {
    out.println("-----------------tbox statistic------------------");
    // Each statistic call asks Config for a new connection; it is passed to TestUtil and not
    // closed here.
    TestUtil.statTbox(out, 0, Config.getConnection());
    out.println("-------------------------------------------------");
    out.println();
  }

  public void statAbox(PrintStream out) throws SQLException, SORException {
    out.println("-----------------abox statistic------------------");
    TestUtil.statAbox(out, 0, Config.getConnection());
    out.println("-------------------------------------------------");
    out.println();
  }

  public static void main(String[] args) throws Exception {
    MultiSorTest sor = new MultiSorTest();
    sor.run();
  }
}
