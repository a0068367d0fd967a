/*
 * Thread that loads univ-bench-lite.owl and then the first two TestUtil.abox documents into its
 * own OntologyStoreManager inside one transaction. The constructor builds the manager from the
 * concurrent configuration file, so that step can fail before the thread exists. run() then owns
 * the transaction from startTransaction to commit or rollback.
 */
package com.ibm.iodt.sor.db;

import com.ibm.iodt.sor.OntologyStoreManager;
import com.ibm.iodt.sor.TestUtil;
import com.ibm.iodt.sor.utils.Config;
import com.ibm.iodt.sor.utils.SORConcurrencyException;
import com.ibm.iodt.sor.utils.SORException;

import java.io.FileInputStream;

public class DaoThread extends Thread {
  private OntologyStoreManager ontologyStoreManager;

  public DaoThread() throws Exception {
    Config.setConfigFile(new FileInputStream(
        "configuration/sor-db2-concurrent.cfg"));
    ontologyStoreManager = new OntologyStoreManager();
  }

  public void run() {
    try {
      int option = 0;
      ontologyStoreManager.setBatchMode(true);
      // Batch mode is switched on before the transaction starts and off only after commit. All
      // three loads therefore share one unit of work.
      ontologyStoreManager.startTransaction();
      ontologyStoreManager.loadOWLDocument(
          "testcases/dataset/abox/univ-bench-lite.owl", false,
          "http://www.ibm.com/sor/test", option);
      int size = 2;
      for (int i = 0; i < size; i++)
        ontologyStoreManager.loadOWLDocument(TestUtil.abox[i], false,
            "http://www.ibm.com/sor/test", option);
      ontologyStoreManager.commit();
      ontologyStoreManager.setBatchMode(false);
    } catch (Exception e) {
      e.printStackTrace();
      try {
        ontologyStoreManager.rollback();
      } catch (SORException e1) {} catch (SORConcurrencyException e1) {
        e1.printStackTrace();
      }
    }
  }

}
