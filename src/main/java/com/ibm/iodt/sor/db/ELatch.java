/*
 * Exclusive latch on a knowledge base. lock() opens a dedicated JDBC connection, turns off
 * auto-commit and runs LOCK TABLE ... IN EXCLUSIVE MODE on the latch table it finds through
 * DAO.getInstance(kb). The table lock lasts as long as that open transaction, and unlock() commits
 * and closes the connection to end it. Both methods are synchronized on the latch object and share
 * the inherited conn field, which lock() sets and unlock() clears.
 */
package com.ibm.iodt.sor.db;

import com.ibm.iodt.sor.db.sql.Table;
import com.ibm.iodt.sor.utils.SORConcurrencyException;
import com.ibm.iodt.sor.utils.SORException;

import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

final class ELatch extends Latch {
  private static Logger logger = Logger.getLogger(ELatch.class);

  public ELatch(String kb) {
    super(kb);
  }

  public synchronized boolean lock() throws SORConcurrencyException {
    try {
      // One latch holds at most one connection. A second lock() on the same instance before
      // unlock() fails at once instead of waiting.
      if (conn != null) {
        logger.info("fail to lock " + kb + " knowledge base");
        throw new SORConcurrencyException("fail to lock " + kb
            + " knowledge base");
      }
      conn = getConnection();
      // With auto-commit off, the lock taken by the LOCK TABLE statement is not released when the
      // statement ends. It holds until unlock() commits.
      conn.setAutoCommit(false);
      DAO dao = DAO.getInstance(kb);
      Table latch = dao.getTableByName("latch").getTable();
      logger.info("try to lock " + kb + " knowledge base");
      Statement stmt = conn.createStatement();
      String lockQuery = "LOCK TABLE " + latch.getName()
          + " IN EXCLUSIVE MODE";
      // Another connection holding the table lock makes this statement wait in the database, so
      // callers block here, not in Java.
      stmt.execute(lockQuery);
      stmt.close();
      try {
        Thread.sleep(1);
      } catch (InterruptedException ie) {}
      logger.info(kb + " knowledge base is locked");
      return true;
    } catch (SQLException sqe) {
      logger.info("fail to lock " + kb + " knowledge base");
      rollback();
      throw new SORConcurrencyException("fail to lock " + kb
          + " knowledge base", sqe);
    } catch (SORException soe) {
      logger.info("fail to lock " + kb + " knowledge base");
      rollback();
      throw new SORConcurrencyException("fail to lock " + kb
          + " knowledge base", soe);
    }
  }

  /**
   * When conn is already null, nothing is committed and only the unlocked message is logged.
   */
  public synchronized void unlock() {
    if (conn != null) {
      try {
        // Committing ends the transaction and releases the table lock. If commit throws, the
        // transaction is rolled back and conn is closed and cleared so a later lock() can try again.
        conn.commit();
        conn.close();
        conn = null;
      } catch (SQLException sqe) {
        logger.error("fail to unlock " + kb + " knowledge base", sqe);
        try {
          conn.rollback();
        } catch (SQLException rbe) {}
        try {
          conn.close();
        } catch (SQLException cle) {}
        conn = null;
        return;
      }
    }
    logger.info(kb + " knowledge base is unlocked");
  }
}
