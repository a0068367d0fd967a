package com.ibm.iodt.sor.db;
import com.ibm.iodt.sor.db.sql.CreatableTable;
import com.ibm.iodt.sor.db.sql.DeleteStatement;
import com.ibm.iodt.sor.db.sql.SQLExpressionBinary;
import com.ibm.iodt.sor.db.sql.SQLExpressionConstant;
import com.ibm.iodt.sor.db.sql.SelectStatementBasic;
import com.ibm.iodt.sor.db.sql.Table;
import com.ibm.iodt.sor.element.Graph;
import com.ibm.iodt.sor.inference.TBoxEngine;
import com.ibm.iodt.sor.rete.ReteGraph;
import com.ibm.iodt.sor.rule.Rule;
import com.ibm.iodt.sor.rule.RuleIndex;
import com.ibm.iodt.sor.rule.RuleSet;
import com.ibm.iodt.sor.utils.Config;
import com.ibm.iodt.sor.utils.SORException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * Every public method is synchronized and calls queryLock() first. Rete graphs for graph sets are
 * kept in memory in reteMap and in graphToReteGraphMap.
 */
public class DAO extends QueryDAOAdapter implements RuleIndex {

	protected HashMap<String, ReteGraph> reteMap = new HashMap<String, ReteGraph>(); // key = "Rete_" + gid1
	protected HashMap<Long, ArrayList<ReteGraph>> graphToReteGraphMap = new HashMap<Long, ArrayList<ReteGraph>>(); // key = graph id
	protected TBoxEngine tboxEngine;

	private static Logger logger = Logger.getLogger(DAO.class);

	public synchronized void runStats(final String name) {

		queryLock();

		final CreatableTable table = getTableByName(name).getTable();

		if (table == null) {

			logger.warn("Table with name " + name + " is not found");
			return;
		}

		// Only physical tables can have statistics gathered, so other table kinds are skipped with
		// a warning.
		if (!(table instanceof Table)) {

			logger.warn(name + " is not a physical table.");
			return;
		}

		// Try to run stats on this table
		runStats((Table) table);
	}

	public synchronized void runStats(final Table table) {

		queryLock();

		// Statistics are only gathered for database types 5 (ADMIN_CMD) and 3 (DBMS_STATS)
		if ((Config.getDatabaseType() != 5)
				&& (Config.getDatabaseType() != 3)) {
			return;
		}

		Statement stmt = null;
		try {

			stmt = conn.createStatement();

			if (Config.getDatabaseType() == 5) {

				stmt
						.execute("CALL ADMIN_CMD('RUNSTATS ON TABLE "
								+ Config.getUser()
								+ "."
								+ table.getName()
								+ " ON ALL COLUMNS "
								+ "WITH DISTRIBUTION ON ALL COLUMNS "
								+ "AND SAMPLED DETAILED INDEXES ALL ALLOW WRITE ACCESS')");
			} else {

				stmt
						.execute("CALL DBMS_STATS.SET_PARAM('METHOD_OPT', 'FOR ALL COLUMNS SIZE AUTO')");
				stmt
						.execute("CALL DBMS_STATS.GATHER_TABLE_STATS('"
								+ Config.getUser() + "', '" + table.getName()
								+ "')");
			}

			stmt.close();

		} catch (final SQLException e) {

			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (final SQLException e1) {
				logger.error("Cannot close statement.");
			}

			// Failures are only logged and never rethrown, so callers cannot tell whether
			// statistics were gathered.
			logger.warn("Error when executing RUNSTATS.");
		}
	}

	public synchronized void runStatsOnAllTables() {

		queryLock();

		// Statistics are only gathered for database types 5 (ADMIN_CMD) and 3 (DBMS_STATS)
		// if: If the table is a crud-latch table, we will not execute runstats
		// on that table in concurrency mode
		if ((Config.getDatabaseType() != 5)
				&& (Config.getDatabaseType() != 3)) {
			return;
		}

		Statement stmt = null;
		final long time = System.currentTimeMillis();

		// A failing table ends the loop, so later tables are skipped. The error is only logged,
		// and the update count is still cleared afterwards.
		try {

			stmt = conn.createStatement();

			if (Config.getDatabaseType() == 5) {

				for (final Iterator iterator = tables.getTableList(true)
						.iterator(); iterator.hasNext();) {

					final Table table = (Table) iterator.next();

					// Only the ADMIN_CMD branch skips "latch" tables in concurrency mode; the
					// DBMS_STATS branch processes every table.
					if (Config.getConcurrencyMode()
							&& table.getName().startsWith("latch")) {
						continue;
					}

					// get table name & do run stats on it
					stmt
							.execute("CALL ADMIN_CMD('RUNSTATS ON TABLE "
									+ Config.getUser()
									+ "."
									+ table.getName()
									+ " ON ALL COLUMNS WITH DISTRIBUTION ON ALL COLUMNS "
									+ "AND SAMPLED DETAILED INDEXES ALL "
									+ "ALLOW WRITE ACCESS')");
				}
			} else {

				// METHOD_OPT is set once, before the loop, and applies to every GATHER_TABLE_STATS
				// call that follows.
				stmt
						.execute("CALL DBMS_STATS.SET_PARAM('METHOD_OPT', 'FOR ALL COLUMNS SIZE AUTO')");

				for (final Iterator iterator = tables.getTableList(true)
						.iterator(); iterator.hasNext();) {

					final Table table = (Table) iterator.next();

					stmt
							.execute("CALL DBMS_STATS.GATHER_TABLE_STATS('"
									+ Config.getUser() + "', '"
									+ table.getName() + "')");
				}
			}

			stmt.close();

			logger.info("RUNSTATS on all tables finished in "
					+ ((System.currentTimeMillis() - time) / 1000.0) + "secs.");

		} catch (final SQLException e) {

			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (final SQLException e1) {
				logger.error("Cannot close statement.", e1);
			}

			logger.warn("Error when executing RUNSTATS.", e);
		}

		// We need to clear the update count.
		clearUpdateCount();
	}

	// ////////////////////////////////////////////////////////////
	// Methods for counting update number
	// ////////////////////////////////////////////////////////////
	protected int updateCount = 0;

	public synchronized int getUpdateCount() {

		queryLock();

		return updateCount;
	}

	public synchronized void clearUpdateCount() {

		queryLock();

		updateCount = 0;
	}

	// ////////////////////////////////////////////////////////////
	// Methods for auto commit
	// ////////////////////////////////////////////////////////////
	public synchronized boolean getAutoCommit() throws SQLException {

		queryLock();

		return conn.getAutoCommit();
	}

	public synchronized void setAutoCommit(final boolean flag)
			throws SQLException {

		queryLock();

		// Under Config.isWAS() the connection's auto-commit is left untouched, and commit and
		// rollback below are skipped too.
		if (!Config.isWAS()) {

			conn.setAutoCommit(flag);
		}
	}

	// ////////////////////////////////////////////////////////////
	// Methods for batch mode
	// ////////////////////////////////////////////////////////////

	protected boolean isBatch = false;

	public synchronized void setBatchMode(final boolean isBatch) {

		queryLock();

		this.isBatch = isBatch;
	}

	public synchronized boolean getBatchMode() {

		queryLock();

		return isBatch;
	}

	// ////////////////////////////////////////////////////////////
	// Methods for roll back & commit
	// ////////////////////////////////////////////////////////////
	public synchronized void dbRollBack() throws SQLException {

		queryLock();

		if (!Config.isWAS()) {

			conn.rollback();
		}
	}

	public synchronized void dbCommit() throws SQLException {

		queryLock();

		if (!Config.isWAS()) {

			conn.commit();
		}

	}

	// ////////////////////////////////////////////////////////////
	// Methods for rule
	// ////////////////////////////////////////////////////////////

	/**
	 * Insert the rule into datastore. If the rule with same uri has existed, an
	 * exception will be thrown.
	 *
	 * @param uri
	 * @param rule
	 * @return
	 * @throws Exception
	 */
	public synchronized boolean createRule(final String uri, final String rule)
			throws Exception {

		queryLock();

		// Rules of 1950 characters or more are rejected before any URI is created.
		if (rule.length() >= 1950) {
			throw new SORException(
					"serialized rule is larger than system permitted length");
		}

		boolean added = false;

		final long id = createURI(uri);

		final Rule r = selectRule(uri);

		if (r != null) {
			throw new SORException("Rule has existed!");
		}

		added = tableRule.insertTuple(new ParameterPair("id", id),
				new ParameterPair("rcontent", rule));
		// Counts writes since the last statistics run; runStatsOnAllTables resets it to zero.
		updateCount++;

		return added;
	}

	/**
	 * Remove the rule from system. There should be no rule set that uses this
	 * rule.
	 *
	 * @param uri
	 * @return
	 * @throws SQLException
	 * @throws SORException
	 */
	public synchronized boolean deleteRule(final String uri)
			throws SQLException, SORException {

		queryLock();

		int removed = 0;

		final long id = createURI(uri);

		final Statement stmt = conn.createStatement();

		/*
		 * Database request
		 *
		 * SELECT id FROM RULESET WHERE memberid = $id;
		 *
		 * anything has been returned, which means at least one ruleset has
		 * delivered this rule, then throws an exception
		 */
		final SelectStatementBasic selectStmt = new SelectStatementBasic();
		selectStmt.addFrom(tableRuleset.getTable());
		selectStmt.addResult(tableRuleset.getTable().getColumn("id"));
		selectStmt.addWhere(new SQLExpressionBinary(
				106, tableRuleset
						.getTable().getColumn("memberid"),
				new SQLExpressionConstant(id)));
		final ResultSet rs = stmt.executeQuery(selectStmt.getSQL());

		// If any rule set still lists this rule as a member, nothing is deleted. The statement and
		// result set are closed before the exception is thrown.
		if (rs.next()) {

			stmt.close();
			rs.close();
			throw new SORException(
					"The rule ["
							+ uri
							+ "] is inferenced"
							+ " by some rule set and please remove "
							+ "all those rule sets before deleting the rule!");
		}

		/*
		 * Database request
		 *
		 * DELETE FROM RULE WHERE id = $id;
		 *
		 * delete the rule from database
		 */
		final DeleteStatement deleteStmt = new DeleteStatement(tableRule
				.getTable());
		deleteStmt.addWhere(new SQLExpressionBinary(
				106, tableRule.getTable()
						.getColumn("id"), new SQLExpressionConstant(id)));
		removed = stmt.executeUpdate(deleteStmt.getSQL());

		stmt.close();
		rs.close();

		if (removed != 0) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public synchronized Rule selectRule(final String uri) throws Exception {

		queryLock();

		return super.selectRule(uri);
	}

	@Override
	public synchronized String[] selectRule() throws Exception {

		queryLock();

		return super.selectRule();
	}

	// ////////////////////////////////////////////////////////////
	// Methods for rule set
	// ////////////////////////////////////////////////////////////

	/**
	 * Create a new rule set with a specific uri. If the rule set has existed,
	 * an exception will be thrown. (e.g. RDFS)
	 *
	 * @param uri
	 * @param ruleURIs
	 * @return
	 * @throws SQLException
	 * @throws SORException
	 */
	public synchronized boolean createRuleSet(final String uri,
			final String... ruleURIs) throws SQLException, SORException {

		queryLock();

		/*
		 * create rule set
		 */
		final long id = createURI(uri);

		// With no rule URIs, no row is written and true is still returned.
		final RuleSet ruleSet = selectRuleSet(uri);

		if (ruleSet != null) {
			throw new SORException("Rule set has existed!");
		} else { // assume the rule set has not existed in the system, OR that
					// the rule set can be created
			if (checkRuleValidation(ruleURIs)) { // check whether the rule
													// exists
				// Insert the ruleset into database.
				return insertRuleToRuleSet(id, ruleURIs);
			} else {
				throw new SORException("Some rule does not exist");
			}
		}
	}

	/**
	 * Check whether the rules use in rule set exist or not.
	 *
	 * @param ruleURIs
	 * @return
	 * @throws SORException
	 */
	private synchronized boolean checkRuleValidation(final String... ruleURIs)
			throws SORException {

		queryLock();

		try {

			// Only an exception thrown by selectRule makes this false; the returned rule is not
			// inspected. An empty array always passes.
			final int size = ruleURIs.length;
			for (int i = 0; i < size; i++) {
				selectRule(ruleURIs[i]);
			}

			return true;

		} catch (final Exception e) {
			return false;
		}
	}

	@Override
	public synchronized RuleSet selectRuleSet(final String uri)
			throws SQLException, SORException {

		queryLock();

		return super.selectRuleSet(uri);
	}

	/**
	 * Get all the uri of rule sets
	 *
	 * @return
	 * @throws SQLException
	 * @throws SORException
	 */
	public synchronized String[] selectRuleSet() throws SQLException,
			SORException {

		queryLock();

		long id = 0;

		final ArrayList<String> list = new ArrayList<String>();

		final Statement stmt = conn.createStatement();

		/*
		 * Database request
		 *
		 * SELECT DISTINCT id FROM RULESET
		 *
		 * SELECT DISTINCT rule set ids
		 */
		final SelectStatementBasic selectStmt = new SelectStatementBasic();
		selectStmt.addFrom(tableRuleset.getTable());
		selectStmt.addResult(tableRuleset.getTable().getColumn("id"));
		// The rule set table holds one row per (id, memberid) pair, so without DISTINCT a rule set
		// id would repeat once per member rule.
		selectStmt.setDistinct(true);

		final ResultSet rs = stmt.executeQuery(selectStmt.getSQL());

		/*
		 * get rule set uri
		 */
		while (rs.next()) {

			id = rs.getLong("id");
			list.add(selectURI(id));
		}

		rs.close();
		// An empty rule set table yields an empty array.
		final String[] result = new String[list.size()];

		return list.toArray(result);
	}

	/**
	 * Remove a rule set from system. The related inference result must be
	 * deleted before removing a rule set.
	 *
	 * @param uri
	 * @return
	 * @throws SQLException
	 * @throws SORException
	 */
	public synchronized boolean deleteRuleSet(final String uri)
			throws SQLException, SORException {

		queryLock();

		// The in-memory rule indexes for this rule set are removed before its rows are deleted.
		removeAllRuleIndex(uri);

		final long id = createURI(uri);

		final Statement stmt = conn.createStatement();

		/*
		 * Database request
		 *
		 * DELETE FROM RULESET WHERE id = $id;
		 *
		 * delete rule set from datastore
		 */
		final DeleteStatement deleteStmt = new DeleteStatement(tableRuleset
				.getTable());
		deleteStmt.addWhere(new SQLExpressionBinary(
				106, tableRuleset
						.getTable().getColumn("id"), new SQLExpressionConstant(
						id)));
		final int removed = stmt.executeUpdate(deleteStmt.getSQL());

		stmt.close();

		if (removed != 0) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Add one or more rules into a rule set.
	 *
	 * @param uri
	 * @param ruleURIs
	 * @return
	 * @throws Exception
	 */
	public synchronized boolean addRuleToRuleSet(final String uri,
			final String... ruleURIs) throws Exception {

		queryLock();

		boolean added = false;

		final long id = createURI(uri); // rule set id

		/*
		 * SELECT * FROM ruleset WHERE id = $id;
		 */
		final RuleSet ruleSet = selectRuleSet(uri);

		if (ruleSet == null) {
			throw new SORException("Rule set does not exist!");
		} else {
			if (checkRuleValidation(ruleURIs)) {
				// Insert one or more rules
				added = insertRuleToRuleSet(id, ruleURIs);

				// Without reasoning this returns true even when an insert failed.
				if (!Config.withReasoning()) {
					return true;
				}

				final Statement stmt = conn.createStatement();
				final ResultSet rs = stmt.executeQuery(listGraphsWithRuleset(
						uri).getSQL());

				// It is not necessary to remove the inference result with GID3
				while (rs.next()) {
					final long gid = rs.getLong("gsetid");
					// Each graph set id is turned back into its graph URIs so that the matching
					// rete graph can be looked up.
					final String[] graphURIs = getGraphURIs(selectURI(gid));
					// Open the rete memory
					final ReteGraph rete = getReteGraph(graphURIs);
					addProductionRule(rete, uri, ruleURIs);
				}

				stmt.close();
				rs.close();

				// Besides refreshing statistics, this resets updateCount.
				runStatsOnAllTables();

				return added;
			} else {
				throw new SORException("Some rule does not exist");
			}
		}
	}

	private synchronized boolean insertRuleToRuleSet(final long id,
			final String... ruleURIs) throws SQLException, SORException {
		queryLock();

		/*
		 * Database request
		 *
		 * INSERT INTO RULESET VALUES ($id, $memberid)
		 *
		 * insert one tuple into database
		 */
		boolean added = true;
		final int size = ruleURIs.length;
		for (int i = 0; i < size; i++) {
			// The && short-circuits: after the first insert that returns false, the remaining
			// rules are not inserted at all.
			added = added
					&& tableRuleset.insertTuple(new ParameterPair("id", id),
							new ParameterPair("memberid",
									createURI(ruleURIs[i])));
		}

		return added;
	}

	/**
	 * Remove several rules from rule set.
	 *
	 * @param uri
	 * @param ruleURIs
	 * @return
	 * @throws Exception
	 */
	public synchronized boolean removeRuleFromRuleSet(final String uri,
			final String... ruleURIs) throws Exception {

		queryLock();

		final long id = createURI(uri); // rule set id

		final RuleSet ruleSet = selectRuleSet(uri);

		if (ruleSet == null) {
			throw new SORException("Rule set does not exist!");
		} else {

			boolean cond1 = true;

			if (checkRuleValidation(ruleURIs)) {

				final int size = ruleURIs.length;
				final Statement stmt = conn.createStatement();

				/*
				 * Database request
				 *
				 * DELETE FROM ruleset WHERE id = $id and memberid = $memberid;
				 */
				DeleteStatement deleteStmt = null;

				// For each ruleURI, delete one tuple from datastore
				for (int i = 0; i < size; i++) {

					deleteStmt = new DeleteStatement(tableRuleset.getTable());
					deleteStmt.addWhere(new SQLExpressionBinary(
							106,
							tableRuleset.getTable().getColumn("id"),
							new SQLExpressionConstant(id)));
					deleteStmt.addWhere(new SQLExpressionBinary(
							106,
							tableRuleset.getTable().getColumn("memberid"),
							new SQLExpressionConstant(createURI(ruleURIs[i]))));

					// The && short-circuits: once one delete removes no row, the remaining rules
					// are not deleted, and cond1 stays false.
					cond1 = cond1 && (stmt.executeUpdate(deleteStmt.getSQL()) != 0);

				}

				// Without reasoning this returns true whatever cond1 says, so failed deletes are
				// not reported.
				if (!Config.withReasoning()) {
					return true;
				}

				boolean cond2 = false;

				final ResultSet rs = stmt.executeQuery(listGraphsWithRuleset(
						uri).getSQL());

				while (rs.next()) {
					final long gid = rs.getLong("gsetid");
					final String[] graphURIs = getGraphURIs(selectURI(gid));
					// Delete the tuples which contain this rule
					final ReteGraph rete = getReteGraph(graphURIs);
					// cond2 is overwritten on each row, so it reflects only the last graph set. If
					// no graph set uses this rule set, it stays false and the method returns false
					// even when every delete succeeded.
					cond2 = deleteInferenceResultWithGID3(rete, uri, ruleURIs);
				}

				stmt.close();
				rs.close();

				runStatsOnAllTables();

				if (cond1 && cond2) {

					return true;

				} else {

					return false;

				}
			} else {
				throw new SORException("Some rule does not exist");
			}
		}
	}

	/**
	 * @param graphID
	 * @param rulesetID
	 * @param gid1
	 * @param gid2
	 * @param gid3
	 * @throws SQLException
	 * @throws SORException
	 */
	private synchronized void addInferenceResult(final String graphID,
			final long rulesetID, final long gid1, final long gid2,
			final Long gid3) throws SQLException, SORException {

		queryLock();

		/*
		 * Database request
		 *
		 * INSERT INTO inferenceResult VALUES ($gsetid, $rsetid, $gid1, $gid2, $gid3)
		 */
		tableInferenceResult.insertTuple(new ParameterPair("gsetid",
				createURI(graphID)), new ParameterPair("rsetid", rulesetID),
				new ParameterPair("gid1", gid1), new ParameterPair("gid2", gid2),
				(gid3 == null) ? new ParameterPair("gid3") : new ParameterPair(
						"gid3", gid3.longValue()));
	}

	/**
	 * @param graphID
	 * @param rulesetID
	 * @throws SQLException
	 * @throws SORException
	 */
	private synchronized void deleteInferenceResult(final String graphID,
			final long rulesetID) throws SQLException, SORException {

		queryLock();

		final Statement stmt = conn.createStatement();
		final Table inferenceTable = tableInferenceResult.getTable();

		/*
		 * Database request
		 *
		 * DELETE FROM inferenceResult WHERE gsetid = $gsetid and rsetid =
		 * $rsetid
		 */
		final DeleteStatement stmt0 = new DeleteStatement(inferenceTable);
		stmt0.addWhere(new SQLExpressionBinary(
				106, inferenceTable
						.getColumn("gsetid"), new SQLExpressionConstant(
						createURI(graphID))));
		stmt0.addWhere(new SQLExpressionBinary(
				106, inferenceTable
						.getColumn("rsetid"), new SQLExpressionConstant(
						rulesetID)));

		stmt.execute(stmt0.getSQL());

		stmt.close();
	}

	@Override
	public synchronized Graph[] selectInferenceResult(final Graph[] graphs)
			throws SQLException {

		queryLock();

		return super.selectInferenceResult(graphs);
	}

	@Override
	protected synchronized String getGraphsetURI(final Graph[] graphs) {

		queryLock();

		// Sorts the caller's array in place with GraphComparator, so the key depends on the sorted
		// order and not the order passed in. For sorted graphs with ids 3, 7 and 12 the key is
		// "3,7,12"; one graph gives "3", and an empty array gives "".
		Arrays.sort(graphs, new GraphComparator());

		final StringBuffer id = new StringBuffer();

		final int size = graphs.length;
		for (int i = 0; i < size; i++) {
			if (i == (size - 1)) {
				id.append(graphs[i].getID());
			} else {
				id.append(graphs[i].getID() + ",");
			}
		}

		return id.toString();
	}

	private synchronized String getGraphsetURI(final String... graphURIs)
			throws SORException {

		queryLock();

		return getGraphsetURI(getGraphs(graphURIs));
	}

	private synchronized Graph[] getGraphs(final String... graphURIs)
			throws SORException {

		queryLock();

		final int size = graphURIs.length;
		final Graph[] graphSet = new Graph[size];
		try {
			for (int i = 0; i < size; i++) {
				graphSet[i] = createGraph(graphURIs[i]);
			}
		} catch (final SQLException e) {
			// A failure on any one URI aborts the whole lookup, wrapped as an SORException.
			throw new SORException("fail to create named graph", e);
		}

		return graphSet;
	}

	private synchronized long[] getGraphIDs(final String... graphURIs)
			throws SORException {

		queryLock();

		final int size = graphURIs.length;
		final long[] ids = new long[size];
		// ids[i] corresponds to graphURIs[i]; the order is kept.
		final Graph[] graphs = getGraphs(graphURIs);

		for (int i = 0; i < size; i++) {
			ids[i] = graphs[i].getID();
		}

		return ids;
	}

	private synchronized String[] getGraphURIs(String graphs)
			throws NumberFormatException, SQLException {
		queryLock();
		// Only the first prefix found is used, checked in the order gid1, gid2, gid3, and any text
		// before it is dropped.
		if (graphs.indexOf("http://gid1.example#") != -1) {
			graphs = graphs.substring(
					graphs.indexOf("http://gid1.example#"), graphs.length());
		} else if (graphs.indexOf("http://gid2.example#") != -1) {
			graphs = graphs.substring(
					graphs.indexOf("http://gid2.example#"), graphs.length());
		} else if (graphs.indexOf("http://gid3.example#") != -1) {
			graphs = graphs.substring(
					graphs.indexOf("http://gid3.example#"), graphs.length());
		}
		// Each comma-separated piece goes through Long.parseLong, so a piece that is not a decimal
		// long throws NumberFormatException. An empty string also fails, because split returns one
		// empty piece.
		final String[] set = graphs.split(",");
		final int size = set.length;
		final String[] graphURIs = new String[size];
		for (int i = 0; i < size; i++) {
			graphURIs[i] = selectURI(Long.parseLong(set[i]));
		}
		return graphURIs;
	}

	protected synchronized long getGID1(final String... graphURIs)
			throws SORException {

		queryLock();

		try {

			final String uri = "http://gid1.example#"
					+ getGraphsetURI(graphURIs);

			createGraph(uri);

			return createURI(uri);

		} catch (final SQLException e) {

			throw new SORException("fail to create gid1", e);
		}
	}

	protected synchronized long getGID2(final String... graphURIs)
			throws SORException {

		queryLock();

		try {

			final String uri = "http://gid2.example#"
					+ getGraphsetURI(graphURIs);

			createGraph(uri);

			return createURI(uri);

		} catch (final SQLException e) {

			throw new SORException("fail to create gid2", e);
		}
	}

	protected synchronized long getGID3(final String rulesetURI,
			final String... graphURIs) throws SORException {

		queryLock();

		try {

			final String uri = "http://gid3.example#"
					+ getGraphsetURI(graphURIs) + "_" + createURI(rulesetURI);

			createGraph(uri);

			return createURI(uri);

		} catch (final SQLException e) {

			throw new SORException("fail to create gid3", e);
		}
	}

	protected synchronized void doTBoxInference(final String... graphURIs)
			throws SORException, SQLException {

		queryLock();

		// The engine is fetched from Config again on each call. It writes into the gid1 graph of
		// these URIs and is cleared afterwards.
		tboxEngine = Config.getTBoxEngine();

		tboxEngine.initialize(kbName, graphURIs, selectURI(getGID1(graphURIs)),
				false);

		tboxEngine.doTBoxInference();

		tboxEngine.clear();

	}

	public synchronized ReteGraph getReteGraph(final String... graphURIs)
			throws SORException {

		queryLock();

		// Rete graphs are keyed by "Rete_" plus the gid1 of the graph set, so this returns null
		// when none has been registered for it.
		final String prefix = "Rete_" + getGID1(graphURIs);

		return reteMap.get(prefix);
	}

	/**
	 * Checks whether the inference result table holds a record for the graph
	 * set and the rule set.
	 *
	 * @param graphID
	 * @param rulesetID
	 * @return true if the rule index exists; otherwise, false.
	 * @throws SQLException
	 * @throws SORException
	 */
	private synchronized boolean isRuleIndexExisted(final String graphID,
			final Long rulesetID) throws SQLException, SORException {

		queryLock();

		final Statement stmt = conn.createStatement();
		final Table inferenceTable = tableInferenceResult.getTable();

		/*
		 * Database request
		 *
		 * SELECT gsetid, rsetid FROM inferenceResult WHERE gsetid = $gsetid and
		 * rsetid = $rsetid;
		 */
		final SelectStatementBasic selectStmt = new SelectStatementBasic();
		selectStmt.addFrom(inferenceTable);
		selectStmt.addResult(inferenceTable.getColumn("gsetid"));
		selectStmt.addResult(inferenceTable.getColumn("rsetid"));
		selectStmt.addWhere(new SQLExpressionBinary(
				106, inferenceTable
						.getColumn("gsetid"), new SQLExpressionConstant(
						createURI(graphID))));
		selectStmt.addWhere(new SQLExpressionBinary(
				106, inferenceTable
						.getColumn("rsetid"), new SQLExpressionConstant(
						rulesetID.longValue())));

		final ResultSet rs = stmt.executeQuery(selectStmt.getSQL());

		final boolean b = rs.next();
		rs.close();
		return b;
	}

	public synchronized boolean isRuleIndexExisted(final String uri)
			throws SQLException {

		queryLock();

		final Graph graph = checkGraph(uri);

		if (graph == null) {

			return false;
		}

		// Expects a list for every known graph id. A missing entry makes get return null, and
		// size() then throws NullPointerException.
		if (graphToReteGraphMap.get(graph.getID()).size() != 0) {
			return true;
		} else {
			return false;
		}
	}

	public synchronized boolean isRuleIndexExisted() {

		queryLock();

		// True as soon as any rete graph is held in memory, regardless of graph.
		if (reteMap.size() != 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Rebuilds the rule indexes recorded in the inference result table.
	 *
	 * @throws SORException
	 * @throws SQLException
	 */
	private synchronized void loadRuleIndex() throws SORException, SQLException {

		queryLock();

		final Statement stmt = conn.createStatement();
		final SelectStatementBasic s = new SelectStatementBasic();
		final Table inferenceTable = tableInferenceResult.getTable();
		s.addFrom(inferenceTable);
		s.addResult(inferenceTable.getColumn("rsetid"));
		s.addResult(inferenceTable.getColumn("gsetid"));
		s.addResult(inferenceTable.getColumn("gid1"));

		final ResultSet rs = stmt.executeQuery(s.getSQL());

		// One rule index is rebuilt per inference result row, from the rule set URI and that row's
		// graph URIs.
		while (rs.next()) {
			createRuleIndex(selectURI(rs.getLong("rsetid")),
					getGraphURIs(selectURI(rs.getLong("gsetid"))));
		}

		rs.close();
		stmt.close();
	}
}
