package com.ibm.iodt.sor.rete;

import com.ibm.iodt.sor.db.sql.Column;
import com.ibm.iodt.sor.db.sql.DatatypeFactory;
import com.ibm.iodt.sor.db.sql.DeleteStatement;
import com.ibm.iodt.sor.db.sql.InsertStatementBasic;
import com.ibm.iodt.sor.db.sql.InsertStatementSubQuery;
import com.ibm.iodt.sor.db.sql.SQLExpression;
import com.ibm.iodt.sor.db.sql.SQLExpressionAggregate;
import com.ibm.iodt.sor.db.sql.SQLExpressionBinary;
import com.ibm.iodt.sor.db.sql.SQLExpressionConstant;
import com.ibm.iodt.sor.db.sql.SQLExpressionExists;
import com.ibm.iodt.sor.db.sql.SQLExpressionNull;
import com.ibm.iodt.sor.db.sql.SQLExpressionSubQuery;
import com.ibm.iodt.sor.db.sql.SQLExpressionUnary;
import com.ibm.iodt.sor.db.sql.SQLUtils;
import com.ibm.iodt.sor.db.sql.SelectStatementBasic;
import com.ibm.iodt.sor.db.sql.Table;
import com.ibm.iodt.sor.db.sql.UpdateStatement;
import com.ibm.iodt.sor.utils.SORRuntimeException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 
 * A ProductionNode collects the tuples produced by its linked beta nodes in a
 * delta table, keeps counted copies of them in a data table and writes the
 * changes into the original table of its tuple mapping.
 * 
 * Each production link is identified by a ProductionLinkKey that holds the
 * parent beta node and the variable binding vector applied to it.
 */
public class ProductionNode extends Node {

	// PRIVATE DATA FIELDS

	private static Logger log = Logger.getLogger(ProductionNode.class);

	private HashMap<ProductionLinkKey, ProductionStatements> productionMap;
	private ArrayList<ProductionLinkKey> keyList;
	private TupleMapping tuple;
	private Table dataTable;
	private Table deltaTable;
	private Table tempTable;
	/**
	 * Old sizes are the row counts at the last statistics collection, new sizes the current
	 * estimate. Their gap drives statistics refreshes.
	 */
	private int dataSizeOld;
	private int dataSizeNew;
	private int deltaSizeOld;
	private int deltaSizeNew;
	private int tempSize;
	private int columnCount;
	private String stmtUpdateTempOld;
	private String stmtUpdateTempNew;
	private String stmtUpdateDeltaPlusOld;
	private String stmtUpdateDeltaPlusClear;
	private String stmtUpdateDeltaPlusNew;
	private String stmtUpdateDeltaMinusOld;
	private String stmtUpdateDeltaMinusClear;
	private String stmtUpdateDeltaMinusNew;
	private String stmtUpdateOriginalPlus;
	private String stmtUpdateOriginalMinus;
	private SelectStatementBasic stmtSelectDeltaNoCount;


	// PRIVATE SUBCLASSES

	private class ProductionStatements {
		/**
		 * Number of registered links equal to this key that share these statements. Only the first
		 * link copies parent data in, and only the last removal copies it out.
		 */
		public int count = 1;
		public String stmtInsertFromDataToTemp;
		public String stmtInsertFromDeltaToTemp;
		public String stmtInsertFromDataToDelta;
		public String stmtInsertFromDeltaToDelta;


		// C'tor

		/**
		 * 
		 * Creates SQL statements that copy the tuples of the base relation (or
		 * its delta) of the specified parent, projected with the specified
		 * bindings and counted, into the temporary and delta tables.
		 */
		public ProductionStatements(BetaNode parent, Object[] bindings) {
			// s1 reads the parent's full table and s2 only its delta. The same projection is built
			// for both.
			SelectStatementBasic s1 = new SelectStatementBasic();
			SelectStatementBasic s2 = new SelectStatementBasic();
			s1.addFrom(parent.getTable(false));
			s2.addFrom(parent.getTable(true));
			for (int i = 0; i < bindings.length; i++) {
				// A Long binding becomes a constant column. Any other binding must be an Integer
				// naming a parent variable, or the cast throws. Only variable columns are grouped,
				// so cnt counts parent rows per distinct projected tuple.
				if (bindings[i] instanceof Long) {
					s1.addResult(new SQLExpressionConstant(((Long) bindings[i]).longValue()), "E" + i);
					s2.addResult(new SQLExpressionConstant(((Long) bindings[i]).longValue()), "E" + i);
				} else {
					s1.addResult(parent.getVariableColumn(false, ((Integer) bindings[i]).intValue()),
							"E" + i);
					s2.addResult(parent.getVariableColumn(true, ((Integer) bindings[i]).intValue()),
							"E" + i);
					s1.addGroupBy(parent.getVariableColumn(false, ((Integer) bindings[i]).intValue()));
					s2.addGroupBy(parent.getVariableColumn(true, ((Integer) bindings[i]).intValue()));
				}
			}
			s1.addResult(new SQLExpressionAggregate(), "cnt");
			s2.addResult(new SQLExpressionAggregate(), "cnt");
			// These statements fill the E columns and cnt of the temp and delta tables, so the
			// bindings are expected to have one entry per tuple element.
			stmtInsertFromDataToTemp = new InsertStatementSubQuery(tempTable, s1).getSQL();
			stmtInsertFromDeltaToTemp = new InsertStatementSubQuery(tempTable, s2).getSQL();
			stmtInsertFromDataToDelta = new InsertStatementSubQuery(deltaTable, s1).getSQL();
			stmtInsertFromDeltaToDelta = new InsertStatementSubQuery(deltaTable, s2).getSQL();
		}

	}


	// PACKAGE LEVEL C'TORS

	/**
	 * 
	 * Creates a new production node with the specified id, graph, and tuple
	 * and builds its SQL statements. The database is not initialized.
	 */
	ProductionNode(int id, ReteGraph graph, TupleMapping tuple) {
		super(id, graph);
		productionMap = new HashMap<>();
		keyList = new ArrayList<>();
		this.tuple = tuple;
		// The tables are named and prepared only after this check. A read-only tuple gets no node.
		if (tuple.isReadOnly()) {
			throw new SORRuntimeException("Cannot create a production node on a read-only tuple.");
		}
		dataTable = new Table(graph.getTablePrefix() + "_PA" + id);
		deltaTable = new Table(graph.getTablePrefix() + "_PD" + id);
		tempTable = new Table(graph.getTablePrefix() + "_PT" + id);
		// Every element column is part of the primary key, so each table holds at most one row per
		// tuple and repeats are carried in cnt.
		String[] pk = new String[tuple.getElementCount()];
		for (int i = 0; i < tuple.getElementCount(); i++) {
			dataTable.addColumn("E" + i, tuple.getDatatypes()[i], false);
			deltaTable.addColumn("E" + i, tuple.getDatatypes()[i], false);
			tempTable.addColumn("E" + i, tuple.getDatatypes()[i], false);
			pk[i] = "E" + i;
		}
		dataTable.addColumn("cnt", DatatypeFactory.createInt(), false);
		deltaTable.addColumn("cnt", DatatypeFactory.createInt(), false);
		tempTable.addColumn("cnt", DatatypeFactory.createInt(), false);
		dataTable.setPrimaryKey(pk);
		deltaTable.setPrimaryKey(pk);
		tempTable.setPrimaryKey(pk);
		columnCount = pk.length;

		// Construct data modification queries.
		SelectStatementBasic s1 = new SelectStatementBasic();
		SelectStatementBasic s2 = new SelectStatementBasic();
		SelectStatementBasic s3 = new SelectStatementBasic();
		SelectStatementBasic s4 = new SelectStatementBasic();
		SelectStatementBasic s5 = new SelectStatementBasic();
		SelectStatementBasic s6 = new SelectStatementBasic();
		stmtSelectDeltaNoCount = new SelectStatementBasic();
		s1.addFrom(deltaTable);
		s1.addResult(deltaTable.getColumn("cnt"));
		s2.addFrom(dataTable);
		s2.addResult(dataTable.getColumn("cnt"));
		s3.addFrom(tempTable);
		s3.addResult(tempTable.getColumn("cnt"));
		s4.addFrom(deltaTable);
		s5.addFrom(tempTable);
		s6.addFrom(deltaTable);
		s6.addResult(new SQLExpressionConstant(0), "dummy");
		stmtSelectDeltaNoCount.addFrom(deltaTable);
		for (int i = 0; i < tuple.getElementCount(); i++) {
			s1.addWhere(new SQLExpressionBinary(SQLExpressionBinary.EQUAL, deltaTable.getColumn("E" + i),
					dataTable.getColumn("E" + i)));
			s2.addWhere(new SQLExpressionBinary(SQLExpressionBinary.EQUAL, deltaTable.getColumn("E" + i),
					dataTable.getColumn("E" + i)));
			s3.addWhere(new SQLExpressionBinary(SQLExpressionBinary.EQUAL, tempTable.getColumn("E" + i),
					deltaTable.getColumn("E" + i)));
			s4.addResult(deltaTable.getColumn("E" + i));
			s5.addResult(tempTable.getColumn("E" + i));
			s6.addWhere(new SQLExpressionBinary(SQLExpressionBinary.EQUAL, deltaTable.getColumn("E" + i),
					tempTable.getColumn("E" + i)));
			stmtSelectDeltaNoCount.addResult(deltaTable.getColumn("E" + i));
		}
		s4.addResult(deltaTable.getColumn("cnt"));
		s5.addResult(tempTable.getColumn("cnt"));
		s5.addWhere(new SQLExpressionUnary(SQLExpressionUnary.NOT,
				new SQLExpressionExists(s6)));
		// Selects only the element columns plus the output graph id as G, without cnt, for the
		// alpha node of the tuple in recursive graphs.
		stmtSelectDeltaNoCount.addResult(new SQLExpressionConstant(graph.getOutputGraphID()),
				"G");
		// Adds the delta counts onto data rows correlated through every element column. Must run
		// before stmtUpdateDeltaPlusClear, which removes those delta rows and their counts.
		stmtUpdateDeltaPlusOld = new UpdateStatement(dataTable).addSetValue("cnt",
				new SQLExpressionBinary(SQLExpressionBinary.PLUS, dataTable.getColumn("cnt"),
						new SQLExpressionSubQuery(s1))).addWhere(new SQLExpressionExists(s1)).getSQL();
		stmtUpdateDeltaMinusOld = new UpdateStatement(dataTable).addSetValue("cnt",
				new SQLExpressionBinary(SQLExpressionBinary.MINUS, dataTable.getColumn("cnt"),
						new SQLExpressionSubQuery(s1))).addWhere(new SQLExpressionExists(s1)).getSQL();
		stmtUpdateDeltaPlusClear = new DeleteStatement(deltaTable).addWhere(
				new SQLExpressionExists(s2)).getSQL();
		// Deletes delta rows by comparing the data count left after subtraction with 0. The rows
		// that stay decide which tuples leave the data and original tables.
		stmtUpdateDeltaMinusClear = new DeleteStatement(deltaTable).addWhere(
				new SQLExpressionBinary(SQLExpressionBinary.GREATER_THAN,
						new SQLExpressionSubQuery(s2),
						new SQLExpressionConstant(0))).getSQL();
		stmtUpdateDeltaPlusNew = new InsertStatementSubQuery(dataTable, s4).getSQL();
		stmtUpdateDeltaMinusNew = new DeleteStatement(dataTable).addWhere(new SQLExpressionBinary(
				SQLExpressionBinary.EQUAL, dataTable.getColumn("cnt"),
				new SQLExpressionConstant(0))).getSQL();
		// Adds the cnt of the correlated temp row to delta rows that already hold the tuple. Must
		// run before stmtUpdateTempNew, or the new rows would be counted twice.
		stmtUpdateTempOld = new UpdateStatement(deltaTable).addSetValue("cnt",
				new SQLExpressionBinary(SQLExpressionBinary.PLUS, deltaTable.getColumn("cnt"),
						new SQLExpressionSubQuery(s3))).addWhere(new SQLExpressionExists(s3)).getSQL();
		// Inserts the temp rows that pass the existence test built from s6 against the delta
		// table, so only tuples not already merged above are added.
		stmtUpdateTempNew = new InsertStatementSubQuery(deltaTable, s5).getSQL();
		rebuildInsertOriginalStatement();
		rebuildDeleteOriginalStatement();
	}

	/**
	 * 
	 * Creates a new production node with the specified id, graph, tuple, linkIDs,
	 * BetaNodes, and variable bindings. Calls the basic c'tor, registers the
	 * production links with their beta nodes and fills keyList and
	 * productionMap, but does not initialize the database.
	 * 
	 * PRECONDITIONS: The lists linkIDs, BetaNodes, and variable binding are
	 * assumed to be in corresponding order.
	 */
	ProductionNode(int id, ReteGraph graph, TupleMapping tuple, List<Long> linkIDs,
			List<BetaNode> bNodes, List<Object[]> bindings) {
		this(id, graph, tuple);
		Iterator<Long> linkIDIterator = linkIDs.iterator();
		Iterator<BetaNode> bNodeIterator = bNodes.iterator();
		Iterator<Object[]> bindingIterator = bindings.iterator();
		// Stops at the end of the shortest list, so extra entries in the longer lists are ignored.
		while (linkIDIterator.hasNext() && bNodeIterator.hasNext() && bindingIterator.hasNext()) {
			long linkID = linkIDIterator.next().longValue();
			BetaNode bNode = bNodeIterator.next();
			Object[] binding = bindingIterator.next();
			ProductionLinkKey key = new ProductionLinkKey(linkID, bNode, binding, this);
			keyList.add(key);
			bNode.addChild(key);
			// Equal keys share one ProductionStatements and only raise its count. No data is
			// copied and no meta info is written here.
			ProductionStatements ps = productionMap.get(key);
			if (ps != null) {
				ps.count++;
			} else {
				ps = new ProductionStatements(bNode, binding);
				productionMap.put(key, ps);
			}
		}
	}


	// PACKAGE LEVEL METHODS

	void rebuildInsertOriginalStatement() {
		Table table = (Table) tuple.getTable();
		List<Column> elements = Arrays.asList(tuple.getColumns());
		SelectStatementBasic s = new SelectStatementBasic();
		s.addFrom(deltaTable);
		for (Column c : table.getColumns()) {
			int index;
			// Column position in the tuple mapping picks the delta column E<index>. Columns
			// outside the mapping fall back to graphid, then output values, then a typed NULL.
			if ((index = elements.indexOf(c)) != -1) {
				s.addResult(deltaTable.getColumn("E" + index), c.getName());
			} else if (c.getName().equalsIgnoreCase("graphid")) {
				if (tuple.getOutputGraphID() >= 0) {
					s.addResult(
							new SQLExpressionConstant(tuple.getOutputGraphID()),
							c.getName());
				} else {
					s.addResult(
							new SQLExpressionConstant(graph.getOutputGraphID()),
							c.getName());
				}
			} else {
				// The tuple's output value wins over the graph's. If both are null the column gets
				// NULL.
				SQLExpression value = tuple.getOutputValue(c.getName());
				if (value == null) {
					value = graph.getOutputValue(c.getName());
				}
				if (value != null) {
					s.addResult(value, c.getName());
				} else {
					s.addResult(new SQLExpressionNull(c.getResultType()), c.getName());
				}
			}
		}
		// The SQL is kept as a string, so later changes to output values or graph ids apply only
		// after this method runs again.
		stmtUpdateOriginalPlus = new InsertStatementSubQuery(table, s).getSQL();
	}

	void rebuildDeleteOriginalStatement() {
		Table table = (Table) tuple.getTable();
		SelectStatementBasic s = new SelectStatementBasic();
		s.addFrom(deltaTable);
		s.addResult(new SQLExpressionConstant(0), "dummy");
		for (int i = 0; i < tuple.getElementCount(); i++) {
			if(tuple.isKeyColumn(i)) {
				s.addWhere(new SQLExpressionBinary(SQLExpressionBinary.EQUAL,
						deltaTable.getColumn("E" + i), tuple.getColumns()[i]));
			}
		}
		// Outside delete mode, matched rows are updated with the graph's update-mode columns and
		// values instead of being deleted.
		if (!graph.isDeleteMode()) {
			UpdateStatement us = new UpdateStatement(table);
			for(int i = 0; i < graph.getUpdateModeColumnNames().length; i++) {
				us.addSetValue(
						graph.getUpdateModeColumnNames()[i],
						graph.getUpdateModeValues()[i]);
			}
			if(tuple.getOutputGraphID() >= 0) {
				graph.applyUpdateConstraints(us, table, tuple.getOutputGraphID());
			} else {
				graph.applyUpdateConstraints(us, table);
			}
			us.addWhere(new SQLExpressionExists(s));
			stmtUpdateOriginalMinus = us.getSQL();
		} else {
			DeleteStatement ds = new DeleteStatement(table);
			if(tuple.getOutputGraphID() >= 0) {
				graph.applyUpdateConstraints(ds, table, tuple.getOutputGraphID());
			} else {
				graph.applyUpdateConstraints(ds, table);
			}
			ds.addWhere(new SQLExpressionExists(s));
			stmtUpdateOriginalMinus = ds.getSQL();
		}
	}


	// PRODUCTION MANAGEMENT
	/**
	 * 
	 * Adds a production for the specified parent BetaNode and binding by
	 * creating the link key and delegating to addProduction(ProductionLinkKey,
	 * Statement).
	 */
	void addProduction(BetaNode parent, Object[] binding, Statement stmt) throws SQLException {
		addProduction(new ProductionLinkKey(parent, binding, this), stmt);
	}

	/**
	 * 
	 * Adds a production with the specified key. Checks if the specified key
	 * belongs to this node, adds the meta information and registers the key with
	 * the parent BetaNode. If it is a new production link, the data of the
	 * parent is copied into the delta table (directly or through the temporary
	 * table) and the statements are stored. The delta/temporary tables are
	 * checked for possible statistics rebuilding.
	 * 
	 * postcondition: Statistics of tables internal to the ProductionNode may
	 * have been rebuilt.
	 */
	void addProduction(ProductionLinkKey key, Statement stmt) throws SQLException {
		if (key.pNode != this) {
			throw new SORRuntimeException(
					"The production link key doesn't match the production node.");
		}
		// Meta info is added and the key is registered with the parent for every call, even when
		// an equal key already exists.
		key.addMetaInfo(stmt);
		key.bNode.addChild(key);
		keyList.add(key);
		int result;
		long time; 
		ProductionStatements ps = productionMap.get(key);
		if (ps != null) {
			ps.count++;
		} else {
			ps = new ProductionStatements(key.bNode, key.bindings);
			// An empty delta has no rows to clash with its primary key on the element columns, so
			// parent data goes straight in. Otherwise it is staged in the temp table and merged,
			// because a plain insert of an already present tuple would clash with that key.
			if (deltaSizeNew == 0) {
				tempSize = 0;
				long time1 = System.currentTimeMillis();
				result = stmt.executeUpdate(ps.stmtInsertFromDataToDelta);
				log.info("P" + id + ": Add delta(AP): " +
						((double) (System.currentTimeMillis() - time1)) / 1000 +
						" (" + result + ")");
			} else {
				time = System.currentTimeMillis();
				result = stmt.executeUpdate(ps.stmtInsertFromDataToTemp);
				log.info("P" + id + ": Add temp(AP): " +
						((double) (System.currentTimeMillis() - time)) / 1000 +
						" (" + result + ")");
				// tempSize remembers how many rows must be cleared from the temp table below. The
				// direct path sets it to 0 so no cleanup runs.
				tempSize = result;
				if (result > 0) {
					SQLUtils.collectStatistics(graph.getUserName(), tempTable, stmt);
					time = System.currentTimeMillis();
					result = stmt.executeUpdate(stmtUpdateTempOld);
					log.info("P" + id + ": Add delta old(AP): " +
							((double) (System.currentTimeMillis() - time)) / 1000 +
							" (" + result + ")");
					time = System.currentTimeMillis();
					// result is reassigned here, so deltaSizeNew below grows only by rows newly
					// inserted into the delta. Rows merged by stmtUpdateTempOld were already
					// counted.
					result = stmt.executeUpdate(stmtUpdateTempNew);
					log.info("P" + id + ": Add delta new(AP): " +
							((double) (System.currentTimeMillis() - time)) / 1000 +
							" (" + result + ")");
				}
			}
			if (result > 0) {
				deltaSizeNew = deltaSizeNew + result;
				// Statistics are refreshed only after the delta grows by half plus 10 rows since
				// the last collection. With deltaSizeOld 20 the limit is 20 + 10 + 10 = 40, so 41
				// rows trigger it; from 0, 11 rows do.
				if (deltaSizeNew > (deltaSizeOld + (deltaSizeOld / 2) + 10)) {
					deltaSizeOld = deltaSizeNew;
					SQLUtils.collectStatistics(graph.getUserName(), deltaTable, stmt);
				}
			}
			if (tempSize > 0) {
				// Large temp contents are dropped and recreated instead of deleted row by row.
				// With 3 element columns, 50,001 rows give 150,003 and take the drop path.
				if (tempSize * columnCount > 150000) {
					time = System.currentTimeMillis();
					stmt.executeUpdate(tempTable.getDropSQL());
					stmt.executeUpdate(tempTable.getCreateSQL());
					log.info("P" + id + ": Delete temp(AP): " +
							((double) (System.currentTimeMillis() - time)) / 1000 +
							" (drop)");
				} else {
					time = System.currentTimeMillis();
					result = stmt.executeUpdate(new DeleteStatement(tempTable).getSQL());
					log.info("P" + id + ": Delete temp(AP): " +
							((double) (System.currentTimeMillis() - time)) / 1000 +
							" (" + result + ")");
				}
				SQLUtils.collectStatistics(graph.getUserName(), tempTable, stmt);
			}
			productionMap.put(key, ps);
		}
	}

	/**
	 * 
	 * Removes a production for the specified parent BetaNode and binding by
	 * creating the link key and delegating to
	 * removeProduction(ProductionLinkKey, Statement).
	 */
	void removeProduction(BetaNode parent, Object[] binding, Statement stmt) throws SQLException {
		removeProduction(new ProductionLinkKey(parent, binding, this), stmt);
	}

	/**
	 * 
	 * Removes a production with the specified productionKey. Checks if the specified
	 * key belongs to this node, removes the meta information and unregisters the
	 * key from the parent BetaNode. If it is the last production link with these
	 * statements, the data of the parent is copied into the delta table (directly
	 * or through the temporary table) and the statements are removed. The
	 * delta/temporary tables are checked for possible statistics rebuilding.
	 * 
	 * postcondition: Statistics of tables internal to the ProductionNode may
	 * have been rebuilt.
	 */
	void removeProduction(ProductionLinkKey key, Statement stmt) throws SQLException {
		if (key.pNode != this) {
			throw new SORRuntimeException(
					"The production link key doesn't match the production node.");
		}
		int index = keyList.indexOf(key);
		if (index == -1) {
			throw new SORRuntimeException(
					"The production to be removed is not contained in this node.");
		} else {
			// The stored key, not the freshly built argument, is used from here on, so meta info
			// is removed through the instance that was registered.
			key = keyList.remove(index);
		}
		key.removeMetaInfo(stmt);
		key.bNode.removeChild(key);
		ProductionStatements ps = productionMap.get(key);
		int result;
		long time;
		// Data is copied only when the last equal link goes. It then sits in the delta for
		// applyProduction(false) to subtract.
		ps.count--;
		if (ps.count == 0) {
			if (deltaSizeNew == 0) {
				tempSize = 0;
				long time1 = System.currentTimeMillis();
				result = stmt.executeUpdate(ps.stmtInsertFromDataToDelta);
				log.info("P" + id + ": Add delta(RP): " +
						((double) (System.currentTimeMillis() - time1)) / 1000 +
						" (" + result + ")");
			} else {
				time = System.currentTimeMillis();
				result = stmt.executeUpdate(ps.stmtInsertFromDataToTemp);
				log.info("P" + id + ": Add temp(RP): " +
						((double) (System.currentTimeMillis() - time)) / 1000 +
						" (" + result + ")");
				tempSize = result;
				if (result > 0) {
					SQLUtils.collectStatistics(graph.getUserName(), tempTable, stmt);
					time = System.currentTimeMillis();
					result = stmt.executeUpdate(stmtUpdateTempOld);
					log.info("P" + id + ": Add delta old(RP): " +
							((double) (System.currentTimeMillis() - time)) / 1000 +
							" (" + result + ")");
					time = System.currentTimeMillis();
					result = stmt.executeUpdate(stmtUpdateTempNew);
					log.info("P" + id + ": Add delta new(RP): " +
							((double) (System.currentTimeMillis() - time)) / 1000 +
							" (" + result + ")");
				}
			}
			if (result > 0) {
				deltaSizeNew = deltaSizeNew + result;
				if (deltaSizeNew > (deltaSizeOld + (deltaSizeOld / 2) + 10)) {
					deltaSizeOld = deltaSizeNew;
					SQLUtils.collectStatistics(graph.getUserName(), deltaTable, stmt);
				}
			}
			if (tempSize > 0) {
				if (tempSize * columnCount > 150000) {
					time = System.currentTimeMillis();
					stmt.executeUpdate(tempTable.getDropSQL());
					stmt.executeUpdate(tempTable.getCreateSQL());
					log.info("P" + id + ": Delete temp(RP): " +
							((double) (System.currentTimeMillis() - time)) / 1000 +
							" (drop)");
				} else {
					time = System.currentTimeMillis();
					result = stmt.executeUpdate(new DeleteStatement(tempTable).getSQL());
					log.info("P" + id + ": Delete temp(RP): " +
							((double) (System.currentTimeMillis() - time)) / 1000 +
							" (" + result + ")");
				}
				SQLUtils.collectStatistics(graph.getUserName(), tempTable, stmt);
			}
			productionMap.remove(key);
		}
	}

	/**
	 * 
	 * Returns the collection of currently stored ProductionLinkKey objects.
	 */
	Collection<ProductionLinkKey> getProductions() {
		// Returns the live list, which holds one entry per registered link, including equal keys.
		return keyList;
	}

	/**
	 * 
	 * Creates the link key for the specified parent and binding and delegates
	 * to trigger(ProductionLinkKey, Statement).
	 */
	void trigger(BetaNode parent, Object[] binding, Statement stmt) throws SQLException {
		trigger(new ProductionLinkKey(parent, binding, this), stmt);
	}

	/**
	 * 
	 * Causes this node to update its internal state based on the current state
	 * of the delta table of the parent. Checks if the specified key is contained
	 * in this node, moves the data to the temp or delta table depending on the
	 * current delta size, and updates the delta table. The delta/temporary
	 * tables are checked for possible statistics rebuilding.
	 * 
	 * postcondition: Statistics of tables internal to the ProductionNode may
	 * have been rebuilt.
	 */
	void trigger(ProductionLinkKey key, Statement stmt) throws SQLException {
		ProductionStatements ps = productionMap.get(key);
		if (ps == null) {
			throw new SORRuntimeException(
					"The production link is not contained in this node.");
		}
		int result;
		long time;
		// Same staging rule as addProduction, but this reads the parent's delta table instead of
		// its full table.
		if (deltaSizeNew == 0) {
			tempSize = 0;
			long time1 = System.currentTimeMillis();
			result = stmt.executeUpdate(ps.stmtInsertFromDeltaToDelta);
			log.info("P" + id + ": Add delta: " +
					((double) (System.currentTimeMillis() - time1)) / 1000 +
					" (" + result + ")");
		} else {
			time = System.currentTimeMillis();
			result = stmt.executeUpdate(ps.stmtInsertFromDeltaToTemp);
			log.info("P" + id + ": Add temp: " +
					((double) (System.currentTimeMillis() - time)) / 1000 +
					" (" + result + ")");
			tempSize = result;
			SQLUtils.collectStatistics(graph.getUserName(), tempTable, stmt);
			time = System.currentTimeMillis();
			result = stmt.executeUpdate(stmtUpdateTempOld);
			log.info("P" + id + ": Add delta old: " +
					((double) (System.currentTimeMillis() - time)) / 1000 +
					" (" + result + ")");
			time = System.currentTimeMillis();
			result = stmt.executeUpdate(stmtUpdateTempNew);
			log.info("P" + id + ": Add delta new: " +
					((double) (System.currentTimeMillis() - time)) / 1000 +
					" (" + result + ")");
		}
		if (result > 0) {
			deltaSizeNew = deltaSizeNew + result;
			if (deltaSizeNew > (deltaSizeOld + (deltaSizeOld / 2) + 10)) {
				deltaSizeOld = deltaSizeNew;
				SQLUtils.collectStatistics(graph.getUserName(), deltaTable, stmt);
			}
		}
		if (tempSize > 0) {
			if (tempSize * columnCount > 150000) {
				time = System.currentTimeMillis();
				stmt.executeUpdate(tempTable.getDropSQL());
				stmt.executeUpdate(tempTable.getCreateSQL());
				log.info("P" + id + ": Delete temp: " +
						((double) (System.currentTimeMillis() - time)) / 1000 +
						" (drop)");
			} else {
				time = System.currentTimeMillis();
				result = stmt.executeUpdate(new DeleteStatement(tempTable).getSQL());
				log.info("P" + id + ": Delete temp: " +
						((double) (System.currentTimeMillis() - time)) / 1000 +
						" (" + result + ")");
			}
			SQLUtils.collectStatistics(graph.getUserName(), tempTable, stmt);
		}
	}

	/**
	 * 
	 * Applies the collected inserts/deletes of the delta table to the data table
	 * and the original table, then empties the delta table. Statistics of tables
	 * are rebuilt if necessary. Returns true if the graph is recursive and the
	 * delta has been passed on to the alpha node of the tuple, so that the
	 * graph has to be triggered again.
	 * 
	 * postcondition: Statistics of tables internal to the ProductionNode may
	 * have been rebuilt.
	 */
	boolean applyProduction(boolean isPlus, Statement stmt) throws SQLException {
		// An empty delta means there is nothing to apply and no retrigger.
		if (deltaSizeNew == 0) {
			return false;
		}
		boolean isTriggerRequired = false;
		boolean flag = false;
		int result;
		long time;
		if (isPlus) {
			time = System.currentTimeMillis();
			result = stmt.executeUpdate(stmtUpdateDeltaPlusOld);
			log.info("P" + id + ": Update from delta(+) old: " +
					((double) (System.currentTimeMillis() - time)) / 1000 +
					" (" + result + ")");
			time = System.currentTimeMillis();
			// Delta rows whose tuple already had a data row are deleted here. Whatever stays in
			// the delta is new to the data and original tables.
			result = stmt.executeUpdate(stmtUpdateDeltaPlusClear);
			log.info("P" + id + ": Update from delta(+) clear: " +
					((double) (System.currentTimeMillis() - time)) / 1000 +
					" (" + result + ")");
			deltaSizeNew = deltaSizeNew - result;
			// Shrink check is the mirror of the growth check. With deltaSizeOld 100 the limit is
			// 50 - 10 = 40, so 39 rows trigger it; with deltaSizeOld 21 or less the limit is 0 or
			// below and it cannot fire.
			if (deltaSizeNew < ((deltaSizeOld / 2) - 10)) {
				deltaSizeOld = deltaSizeNew;
				SQLUtils.collectStatistics(graph.getUserName(), deltaTable, stmt);
			}
			// Nothing new is left, and the clear has already emptied the delta, so the original
			// table is untouched and no retrigger is needed.
			if (deltaSizeNew == 0) {
				return false;
			}
			time = System.currentTimeMillis();
			result = stmt.executeUpdate(stmtUpdateDeltaPlusNew);
			log.info("P" + id + ": Update from delta(+) new: " +
					((double) (System.currentTimeMillis() - time)) / 1000 +
					" (" + result + ")");
			dataSizeNew = dataSizeNew + result;
			if (dataSizeNew > (dataSizeOld + (dataSizeOld / 2) + 10)) {
				dataSizeOld = dataSizeNew;
				SQLUtils.collectStatistics(graph.getUserName(), dataTable, stmt);
				flag = true;
			}
			time = System.currentTimeMillis();
			result = stmt.executeUpdate(stmtUpdateOriginalPlus);
			log.info("P" + id + ": Update original(+): " +
					((double) (System.currentTimeMillis() - time)) / 1000 +
					" (" + result + ")");
			// The original table's statistics are refreshed only when the data table's statistics
			// were, so they track the data table's growth or shrink.
			if (flag) {
				SQLUtils.collectStatistics(graph.getUserName(), (Table) tuple.getTable(), stmt);
			}
			// The delta is handed to the alpha node before it is emptied below. Swapping the two
			// steps would pass an empty delta.
			if (graph.isRecursive()) {
				AlphaNodeOriginal aNode = graph.getAlphaNode(tuple, false, stmt);
				if (aNode != null) {
					aNode.addDelta(stmtSelectDeltaNoCount, stmt);
					isTriggerRequired = true;
				}
			}
			if (deltaSizeNew * columnCount > 150000) {
				time = System.currentTimeMillis();
				stmt.executeUpdate(deltaTable.getDropSQL());
				stmt.executeUpdate(deltaTable.getCreateSQL());
				log.info("P" + id + ": Delete delta: " +
						((double) (System.currentTimeMillis() - time)) / 1000 +
						" (drop)");
			} else {
				time = System.currentTimeMillis();
				result = stmt.executeUpdate(new DeleteStatement(deltaTable).getSQL());
				log.info("P" + id + ": Delete delta: " +
						((double) (System.currentTimeMillis() - time)) / 1000 +
						" (" + result + ")");
			}
			// The delta is empty now, so both size records restart at 0 and statistics are taken
			// on the empty table.
			deltaSizeNew = 0;
			deltaSizeOld = deltaSizeNew;
			SQLUtils.collectStatistics(graph.getUserName(), deltaTable, stmt);
		} else {
			time = System.currentTimeMillis();
			result = stmt.executeUpdate(stmtUpdateDeltaMinusOld);
			log.info("P" + id + ": Update from delta(-) old: " +
					((double) (System.currentTimeMillis() - time)) / 1000 +
					" (" + result + ")");
			time = System.currentTimeMillis();
			result = stmt.executeUpdate(stmtUpdateDeltaMinusClear);
			log.info("P" + id + ": Update from delta(-) clear: " +
					((double) (System.currentTimeMillis() - time)) / 1000 +
					" (" + result + ")");
			deltaSizeNew = deltaSizeNew - result;
			if (deltaSizeNew < (deltaSizeOld / 2) - 10) {
				deltaSizeOld = deltaSizeNew;
				SQLUtils.collectStatistics(graph.getUserName(), deltaTable, stmt);
			}
			if (deltaSizeNew == 0) {
				return false;
			}
			time = System.currentTimeMillis();
			// Removes data rows by comparing their cnt with 0 after the subtraction above.
			result = stmt.executeUpdate(stmtUpdateDeltaMinusNew);
			log.info("P" + id + ": Update from delta(-) new: " +
					((double) (System.currentTimeMillis() - time)) / 1000 +
					" (" + result + ")");
			dataSizeNew = dataSizeNew - result;
			if (dataSizeNew < (dataSizeOld / 2) - 10) {
				dataSizeOld = dataSizeNew;
				SQLUtils.collectStatistics(graph.getUserName(), dataTable, stmt);
				flag = true;
			}
			time = System.currentTimeMillis();
			// Rows of the original table are selected only through the tuple's key columns.
			result = stmt.executeUpdate(stmtUpdateOriginalMinus);
			log.info("P" + id + ": Update original(-): " +
					((double) (System.currentTimeMillis() - time)) / 1000 +
					" (" + result + ")");
			if (flag) {
				SQLUtils.collectStatistics(graph.getUserName(), (Table) tuple.getTable(), stmt);
			}
			if (graph.isRecursive()) {
				AlphaNodeOriginal aNode = graph.getAlphaNode(tuple, false, stmt);
				if (aNode != null) {
					aNode.addDelta(stmtSelectDeltaNoCount, stmt);
					isTriggerRequired = true;
				}
			}
			if (deltaSizeNew * columnCount > 150000) {
				time = System.currentTimeMillis();
				stmt.executeUpdate(deltaTable.getDropSQL());
				stmt.executeUpdate(deltaTable.getCreateSQL());
				log.info("P" + id + ": Delete delta: " +
						((double) (System.currentTimeMillis() - time)) / 1000 +
						" (drop)");
			} else {
				time = System.currentTimeMillis();
				result = stmt.executeUpdate(new DeleteStatement(deltaTable).getSQL());
				log.info("P" + id + ": Delete delta: " +
						((double) (System.currentTimeMillis() - time)) / 1000 +
						" (" + result + ")");
			}
			deltaSizeNew = 0;
			deltaSizeOld = deltaSizeNew;
			SQLUtils.collectStatistics(graph.getUserName(), deltaTable, stmt);
		}
		return isTriggerRequired;
	}

	/**
	 * 
	 * Resets the data table size internal size records by running a sql query
	 * on the data table.
	 */
	void restoreDataSize(Statement stmt) throws SQLException {
		ResultSet rs = stmt.executeQuery(new SelectStatementBasic().addFrom(dataTable)
				.addResult(new SQLExpressionAggregate(), "cnt").getSQL());
		// The aggregate query is expected to return exactly one row.
		rs.next();
		dataSizeOld = rs.getInt(1);
		dataSizeNew = dataSizeOld;
		rs.close();
	}

	// METHODS INHERITED FROM Node

	@Override
	void initDB(Statement stmt) throws SQLException {
		stmt.executeUpdate(dataTable.getCreateSQL());
		stmt.executeUpdate(deltaTable.getCreateSQL());
		stmt.executeUpdate(tempTable.getCreateSQL());
		deltaSizeNew = 0;
		deltaSizeOld = 0;
		dataSizeNew = 0;
		dataSizeOld = 0;
		SQLUtils.collectStatistics(graph.getUserName(), dataTable, stmt);
		SQLUtils.collectStatistics(graph.getUserName(), deltaTable, stmt);
		SQLUtils.collectStatistics(graph.getUserName(), tempTable, stmt);
		// An output graph id of -1 is stored as NULL in the meta table.
		stmt.executeUpdate(new InsertStatementBasic(graph.tableMetaProduction,
				new SQLExpressionConstant(id),
				new SQLExpressionConstant(tuple.getName()),
				new SQLExpressionConstant(tuple.getTable().getName()),
				tuple.getOutputGraphID() == -1 ? new SQLExpressionNull(1) :
						new SQLExpressionConstant(tuple.getOutputGraphID())).getSQL());
	}

	@Override
	void cleanUp(Statement stmt) throws SQLException {
		stmt.executeUpdate(dataTable.getDropSQL());
		stmt.executeUpdate(deltaTable.getDropSQL());
		stmt.executeUpdate(tempTable.getDropSQL());
		DeleteStatement ds = new DeleteStatement(graph.tableMetaProduction);
		ds.addWhere(new SQLExpressionBinary(SQLExpressionBinary.EQUAL, graph.tableMetaProduction.getColumn("ID"),
				new SQLExpressionConstant(id)));
		stmt.executeUpdate(ds.getSQL());
	}

	@Override
	boolean isRemovable() {
		// Removable once every link has been removed, because the map loses a key only when its
		// count reaches 0.
		return productionMap.isEmpty();
	}


	// ACCESSORS

	TupleMapping getTuple() {
		return tuple;
	}


}
