/*
 * Implements a database-backed lock for one knowledge base as a single flag in the latch table,
 * switched by conditional updates so that the database decides which caller wins. lock() and
 * unlock() each fetch a connection into the inherited conn field and wrap any SQL or SOR failure
 * in SORConcurrencyException.
 */
package com.ibm.iodt.sor.db;

import com.ibm.iodt.sor.db.sql.SQLExpressionBinary;
import com.ibm.iodt.sor.db.sql.SQLExpressionConstant;
import com.ibm.iodt.sor.db.sql.Table;
import com.ibm.iodt.sor.db.sql.UpdateStatement;
import com.ibm.iodt.sor.utils.SORConcurrencyException;
import com.ibm.iodt.sor.utils.SORException;

import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

final class SLatch extends Latch {
	private static Logger logger = Logger.getLogger(SLatch.class);

	public SLatch(String kb) {
		super(kb);
	}

	/**
	 * Sets locked from 0 to 1 in one UPDATE. Exactly one changed row means this caller took the
	 * lock, while zero rows (already locked) returns false instead of throwing. synchronized only
	 * serializes callers of this object; other holders are kept out by the condition in the
	 * UPDATE.
	 */
	public synchronized boolean lock() throws SORConcurrencyException {
		try {
			conn = getConnection();
			DAO dao = DAO.getInstance(kb);
			Table latch = dao.getTableByName("latch").getTable();
			logger.info("try to lock "+kb+" knowledge base");
			Statement stmt = conn.createStatement();
			int locked;
			try {
				UpdateStatement locker = new UpdateStatement(latch);
				locker.addSetValue(latch.getColumn("locked"), new SQLExpressionConstant(1));
				locker.addWhere(new SQLExpressionBinary(SQLExpressionBinary.EQUAL, latch.getColumn("locked"), new SQLExpressionConstant(0)));
				locked = stmt.executeUpdate(locker.getSQL());
			} finally {
				stmt.close();
			}
			try {
				// A one-millisecond pause after the attempt; an interrupt cuts it short and is
				// ignored.
				Thread.sleep(1);
			} catch (InterruptedException e) {
			}
			if (locked!=1) return false; // no error, but lock failed
			logger.info(kb+" knowledge base is locked");
			return true;
		} catch (SQLException e)  {
	    	throw new SORConcurrencyException("unexpected error when lock "+kb+" knowledge base", e);
		} catch (SORException e) {
	    	throw new SORConcurrencyException("unexpected error when lock "+kb+" knowledge base", e);
		}
	}

	/**
	 * Mirrors lock(): flips locked from 1 back to 0. Any row count other than 1, such as 0 when
	 * the flag was already clear, is treated as an error rather than returned.
	 */
	public synchronized void unlock() throws SORConcurrencyException {
		try {
			conn = getConnection();
			Statement stmt = conn.createStatement();
			int locked;
			try {
				DAO dao = DAO.getInstance(kb);
				Table latch = dao.getTableByName("latch").getTable();
				UpdateStatement locker = new UpdateStatement(latch);
				locker.addSetValue(latch.getColumn("locked"), new SQLExpressionConstant(0));
				locker.addWhere(new SQLExpressionBinary(SQLExpressionBinary.EQUAL, latch.getColumn("locked"), new SQLExpressionConstant(1)));
				locked = stmt.executeUpdate(locker.getSQL());
			} finally {
				stmt.close();
			}
			if (locked!=1) throw new SORConcurrencyException("unexpected error when unlock "+kb+" knowledge base");
			logger.info(kb+" knowledge base is unlocked");
		} catch (SQLException e) {
	    	throw new SORConcurrencyException("unexpected error when unlock "+kb+" knowledge base", e);
		} catch (SORException e) {
	    	throw new SORConcurrencyException("unexpected error when unlock "+kb+" knowledge base", e);
		}
	}
}
