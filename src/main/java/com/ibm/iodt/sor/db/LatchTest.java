/*
 * Manual concurrency check for latches. setUpBeforeClass reinstalls the concurrent configuration
 * and creates the "default" ontology store, then each test starts five LatchThreads on that store
 * without waiting for them.
 */
package com.ibm.iodt.sor.db;

import com.ibm.iodt.sor.OntologyStoreManager;
import com.ibm.iodt.sor.utils.Config;

import java.io.FileInputStream;

public class LatchTest {

  public static void setUpBeforeClass() throws Exception {
    Config.setConfigFile(new FileInputStream(
        "configuration/sor-db2-concurrent.cfg"));
    Config.uninstall();
    Config.install();
    OntologyStoreManager.newOntologyStore("default");
  }

  public static void testELatch() throws Exception {
    System.out.println("begin to test ELatch...");
    System.out.println();
    LatchThread[] latchs = new LatchThread[5];
    for (int i = 0; i < latchs.length; i++) {
      latchs[i] = new LatchThread(true, "default", "thread-" + i);
      // Only the exclusive test gives each thread a random hold time; SLatch threads keep the
      // default 1000 ms.
      latchs[i].setWaitingTime();
      latchs[i].start();
    }
  }

  public static void testSLatch() throws Exception {
    System.out.println("begin to test SLatch...");
    System.out.println();
    LatchThread[] latchs = new LatchThread[5];
    for (int i = 0; i < latchs.length; i++) {
      latchs[i] = new LatchThread(false, "default", "thread-" + (i + 1));
      latchs[i].start();
    }
  }

  /**
   * setUpBeforeClass must run first so the store exists. main runs only the SLatch test;
   * testELatch is not called.
   */
  public static void main(String[] args) throws Exception {
    setUpBeforeClass();
    testSLatch();
  }

}
