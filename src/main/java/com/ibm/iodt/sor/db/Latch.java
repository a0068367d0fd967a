/*
 * Base of the knowledge-base latches: subclasses implement lock() and unlock() over one JDBC
 * connection kept in conn, and use getConnection() to open it and rollback() to abandon it.
 */
package com.ibm.iodt.sor.db;

import com.ibm.iodt.sor.utils.Config;
import com.ibm.iodt.sor.utils.SORConcurrencyException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public abstract class Latch {
  protected Connection conn = null;

  protected String kb;

  public Latch(String kb) {
    this.kb = kb;
  }

  public abstract boolean lock() throws SORConcurrencyException;

  public abstract void unlock() throws SORConcurrencyException;

  /**
   * Outside WAS, loads the configured driver class by name and connects through DriverManager with
   * the configured URL, user and password. Under WAS, Config supplies the connection. Any failure
   * becomes a SORConcurrencyException.
   */
  protected synchronized Connection getConnection()
      throws SORConcurrencyException {
    try {
      if (!Config.isWAS()) {
        Class.forName(Config.getDriver()).newInstance();
        return DriverManager.getConnection(Config.getDatabaseURL(), Config
            .getUser(), Config.getPassword());
      } else
        return Config.getConnection();
    } catch (Exception e) {
      throw new SORConcurrencyException("Cannot create JDBC driver.", e);
    }
  }

  /**
   * Acts only when conn is set and not under WAS. It rolls back, closes and clears conn and
   * ignores SQL errors, so under WAS conn stays as it was.
   */
  protected synchronized void rollback() {
    if (conn != null)
      if (!Config.isWAS()) {
        try {
          conn.rollback();
          conn.close();
          conn = null;
        } catch (SQLException sqe) {}
      }
  }
}
