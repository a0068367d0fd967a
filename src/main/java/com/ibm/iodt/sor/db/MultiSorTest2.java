/*
 * Load-then-report run against the concurrent configuration. run() builds an OntologyStoreManager
 * and loads univ-bench-lite.owl followed by TestUtil.abox[1] and abox[2]. Unlike MultiSorTest, it
 * does not reinstall Config and does not pause between loads, and main also calls stat(), so tbox
 * and abox statistics end up in testcases/output/concurrent-load.txt.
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

public class MultiSorTest2 {
  private OntologyStoreManager ontologyStoreManager;

  public MultiSorTest2() {
  }
  
  /**
   * The config file is only set here, not uninstalled and reinstalled, so whatever Config state is
   * already installed stays in effect. TestUtil.abox must have at least three entries.
   */
  public void run() throws Exception {
    Config.setConfigFile(new FileInputStream(
        "configuration/sor-db2-concurrent.cfg"));
    ontologyStoreManager = new OntologyStoreManager();
    ontologyStoreManager.loadOWLDocument(
        "testcases/dataset/abox/univ-bench-lite.owl", false,
        "http://www.ibm.com/sor/test", 0);
    ontologyStoreManager.loadOWLDocument(TestUtil.abox[1], false,
        "http://www.ibm.com/sor/test", 0);
    
    ontologyStoreManager.loadOWLDocument(TestUtil.abox[2], false,
        "http://www.ibm.com/sor/test", 0);
  }

  /**
   * Creating the PrintStream truncates the earlier report, and the tbox section always precedes
   * the abox section.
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

  /**
   * stat() runs only after all three loads return, so the counts cover every document loaded.
   */
  public static void main(String[] args) throws Exception {
    MultiSorTest2 sor = new MultiSorTest2();
    sor.run();
    sor.stat();
  }
}
