package com.ibm.iodt.sor.db;
import com.ibm.iodt.sor.db.sql.DatatypeFactory;
import com.ibm.iodt.sor.db.sql.InsertStatementBasic;
import com.ibm.iodt.sor.db.sql.SQLExpressionBinary;
import com.ibm.iodt.sor.db.sql.SQLExpressionConstant;
import com.ibm.iodt.sor.db.sql.SelectStatementBasic;
import com.ibm.iodt.sor.db.sql.Table;
import com.ibm.iodt.sor.db.sql.UpdateStatement;
import com.ibm.iodt.sor.element.Entity;
import com.ibm.iodt.sor.rete.ReteGraph;
import com.ibm.iodt.sor.rule.Rule;
import com.ibm.iodt.sor.rule.RuleIndex;
import com.ibm.iodt.sor.rule.RuleSet;
import com.ibm.iodt.sor.utils.Config;
import com.ibm.iodt.sor.utils.SORConcurrencyException;
import com.ibm.iodt.sor.utils.SORException;
import com.ibm.iodt.sor.utils.SORRuntimeException;

import java.io.UnsupportedEncodingException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.apache.log4j.Logger;

/**
 * Manages rule indexes as RETE graphs on top of the query layer. reteMap caches one RETE graph per
 * key "Rete_" plus the first-level graph ID, so graph sets that share that ID share one graph.
 * graphToReteGraphMap lists, for each input graph ID, the RETE graphs that read it.
 */
public class DAO extends QueryDAOAdapter implements RuleIndex {
  private static Logger logger = Logger.getLogger(DAO.class);

  protected static Table tableKB;

  protected int updateCount = 0;
  protected boolean isInTransaction = false;
  protected long transactionTime;

  protected ReteGraphUtil reteGraphUtil;
  protected HashMap<String, ReteGraph> reteMap = new HashMap<String, ReteGraph>();
  protected HashMap<Long, ArrayList<ReteGraph>> graphToReteGraphMap = new HashMap<Long, ArrayList<ReteGraph>>();

  protected Latch latch;

  /**
   * Rebuilds the in-memory RETE state for an index already recorded in the database. It does not
   * redo TBox inference or write inference records.
   */
  private synchronized void loadRuleIndex(String rulesetURI,
      String... graphURIs) throws SORException {
    queryLock();

    try {
      int size = graphURIs.length;

      // get the first-level input graph
      long gid1 = getGID1(graphURIs);
      String prefix = new StringBuilder("Rete_").append(gid1).toString();

      // get the second-level input graph
      long outputGraphID2 = getGID2(graphURIs);

      // get all input graph IDs
      long[] inputGraphID2 = new long[size + 2];
      long[] ids = getGraphIDs(graphURIs);
      System.arraycopy(ids, 0, inputGraphID2, 0, size);
      inputGraphID2[size] = gid1;
      inputGraphID2[size + 1] = outputGraphID2;

      ReteGraph rete = reteMap.get(prefix);

      // check if RETE graph existed
      if (rete == null) {
        reteGraphUtil.initTupleMappings(kb);
        rete = reteGraphUtil.createReteGraph(prefix, inputGraphID2,
            outputGraphID2);
        rete.activate(conn);
        reteMap.put(prefix, rete);

        // linking RETE graph with input graphs
        long gid = 0;
        ArrayList<ReteGraph> reteGraphs = null;
        int count = graphURIs.length;
        for (int i = 0; i < count; i++) {
          gid = createURI(graphURIs[i]);
          reteGraphs = graphToReteGraphMap.get(gid);
          if (reteGraphs == null) {
            reteGraphs = new ArrayList<ReteGraph>();
            graphToReteGraphMap.put(gid, reteGraphs);
          }

          reteGraphs.add(rete);
        }
      }

      // The literal string "null" stands for "no rule set"; only the first- and second-level
      // graphs are built then.
      if (!rulesetURI.equals("null")) {
        // get the third-level input graph
        long outputGraphID3 = getGID3(rulesetURI, graphURIs);
        // The third level copies the n+2 second-level IDs and appends its own output at index n+2.
        long[] inputGraphID3 = new long[size + 3];
        System.arraycopy(inputGraphID2, 0, inputGraphID3, 0, size + 2);
        inputGraphID3[size + 2] = outputGraphID3;

        // add rules
        Rule[] rules = getRules(rulesetURI);

        String[] ruleURIs = new String[rules.length];
        for (int i = 0; i < ruleURIs.length; i++) {
          ruleURIs[i] = rules[i].getURI();
        }
        addProductionRule(rete, rulesetURI, ruleURIs);
        rete.activate(conn);
      }
    } catch (Exception e) {
      throw new SORException("fail to load rule index", e);
    }
  }

  @Override
  public synchronized boolean createRuleIndex(String rulesetURI,
      String... graphURIs) throws SORException, SQLException {
    queryLock();

    if (!Config.withReasoning()) {
      logger
          .warn("Cannot create rule index because parameter \"WithReasoning\" is set as false!");
      throw new SORException(
          "Cannot create rule index because parameter \"WithReasoning\" is set as false!");
    }

    boolean isExisted = false;

    try {
      // A null rule set is normalised to the string "null", so a graph-only index is stored under
      // createURI("null").
      if (rulesetURI == null || rulesetURI.equals("null")) {
        rulesetURI = "null";
      } else if (selectRuleSet(rulesetURI) == null) {
        throw new SORRuntimeException("No rule set is found: " + rulesetURI);
      }

      // check if index existed for the requested combination
      isExisted = isRuleIndexExisted(getGraphsetURI(graphURIs), createURI(rulesetURI));

      // An index already recorded is only loaded into memory. isExisted stays true, so the finally
      // block leaves the extra indexes and statistics alone.
      if (isExisted) {
        // if exist, then load the rule index
        loadRuleIndex(rulesetURI, graphURIs);
        return true;
      }

      // drop index
      deleteExtraIndex();

      // do TBox inference
      doTBoxInference(graphURIs);
      tboxCommit();

      int size = graphURIs.length;

      // get the first-level input graph
      long gid1 = getGID1(graphURIs);
      String prefix = new StringBuilder("Rete_").append(gid1).toString();

      long[] inputGraphID2 = null;
      long outputGraphID2 = -1;

      ReteGraph rete = reteMap.get(prefix);

      // check if RETE graph existed
      if (rete == null) {
        // get the second-level input graph
        outputGraphID2 = getGID2(graphURIs);

        // get all input graph IDs
        inputGraphID2 = new long[size + 2];
        long[] ids = getGraphIDs(graphURIs);
        System.arraycopy(ids, 0, inputGraphID2, 0, size);
        inputGraphID2[size] = gid1;
        inputGraphID2[size + 1] = outputGraphID2;

        reteGraphUtil.initTupleMappings(kb);
        rete = reteGraphUtil.createReteGraph(prefix, inputGraphID2,
            outputGraphID2);
        reteMap.put(prefix, rete);

        // linking RETE graph with input graphs
        long gid = 0;
        ArrayList<ReteGraph> reteGraphs = null;
        int count = graphURIs.length;
        for (int i = 0; i < count; i++) {
          gid = createURI(graphURIs[i]);
          reteGraphs = graphToReteGraphMap.get(gid);
          if (reteGraphs == null) {
            reteGraphs = new ArrayList<ReteGraph>();
            graphToReteGraphMap.put(gid, reteGraphs);
          }

          reteGraphs.add(rete);
        }

        rete.activate(conn);
      } else {
        inputGraphID2 = rete.getInputGraphIDs();
        outputGraphID2 = rete.getOutputGraphID();
      }

      if (!rulesetURI.equals("null")) {
        // get the third-level input graph
        long outputGraphID3 = getGID3(rulesetURI, graphURIs);
        long[] inputGraphID3 = new long[size + 3];
        System.arraycopy(inputGraphID2, 0, inputGraphID3, 0, size + 2);
        inputGraphID3[size + 2] = outputGraphID3;

        // add rules
        Rule[] rules = getRules(rulesetURI);

        String[] ruleURIs = new String[rules.length];
        for (int i = 0; i < ruleURIs.length; i++) {
          ruleURIs[i] = rules[i].getURI();
        }
        addProductionRule(rete, rulesetURI, ruleURIs);
        rete.activate(conn);

        addInferenceResult(getGraphsetURI(graphURIs), createURI(rulesetURI),
            gid1, outputGraphID2, outputGraphID3);
      } else {
        addInferenceResult(getGraphsetURI(graphURIs), createURI(rulesetURI),
            gid1, outputGraphID2, null);
      }

      tboxCommit();
    } catch (Exception e) {
      throw new SORException("fail to create rule index", e);
    } finally {
      if (!isExisted) {
        createExtraIndex();

        // run stats
        runStatsOnAllTables();
      }
    }

    return true;
  }

  protected synchronized void addResultString(Entity e) throws SQLException {
    queryLock();

    addResultString(e.getID(), e.toString());
  }

  protected synchronized void addResultString(long id, String str)
      throws SQLException {
    queryLock();

    try {
      // Strings over 1951 characters are cut to their first 1951 characters before they are
      // stored.
      if (str.length() > 1951) {
        str = new String(str.getBytes(), "utf-8");

        str = str.substring(0, 1951);
      }

      boolean added = tableResultString.insertTuple(new ParameterPair[]{new ParameterPair(
          "id", id), new ParameterPair("string", str),});

      // updateCount counts only tuples that insertTuple reports as added.
      if (added) {
        updateCount++;
      }
    } catch (UnsupportedEncodingException e) {
      throw new SQLException("Unsupported character in the result string");
    }
  }

  @Override
  public synchronized boolean removeAllRuleIndex(String... graphURIs)
      throws SORException, SQLException {
    queryLock();

    if (!Config.withReasoning()) {
      logger
          .warn("Cannot remove rule index because parameter \"WithReasoning\" is set as false!");
      throw new SORException(
          "Cannot remove rule index because parameter \"WithReasoning\" is set as false!");
    }

    boolean isDeleted = false;

    try {
      // get the first-level input graph
      long gid1 = getGID1(graphURIs);
      String prefix = new StringBuilder("Rete_").append(gid1).toString();

      ReteGraph rete = reteMap.remove(prefix);

      Statement stmt = conn.createStatement();
      ResultSet rs = stmt
          .executeQuery(listRulesetWithGraphs(getGraphsetURI(graphURIs))
              .getSQL());
      // Each row is a rule set indexed on this graph set. The graph-level results (second and
      // first level) and the extra indexes are removed once, on the first row; each rule set's own
      // rules and record are removed per row.
      while (rs.next()) {
        if (!isDeleted) {
          deleteExtraIndex();
          deleteInferenceResultWithGID2(rete);
          deleteInferenceResultWithGID1(gid1);
          isDeleted = true;
        }

        long rid = rs.getLong("rsetid");
        String rulesetURI = selectURI(rid);

        deleteInferenceResultWithGID3(rete, rulesetURI);
        deleteInferenceResult(getGraphsetURI(graphURIs), rid);
      }
      stmt.close();
      rs.close();

      // drop tables
      rete.deleteAllTables(conn, true);

      // remove references of the RETE graph in the mapping table
      updateGraphToReteMap(rete, graphURIs);

      rete = null;
    } catch (Exception e) {
      throw new SORException("fail to remove rule index", e);
    } finally {
      // Indexes and statistics are restored only if something was deleted and at least one RETE
      // graph is still cached.
      if (isDeleted && reteMap.size() != 0) {
        createExtraIndex();

        // run stats
        runStatsOnAllTables();
      }
    }

    return true;
  }

  @Override
  public synchronized boolean removeAllRuleIndex(String rulesetURI)
      throws SORException, SQLException {
    queryLock();

    if (!Config.withReasoning()) {
      logger
          .warn("Cannot remove rule index because parameter \"WithReasoning\" is set as false!");
      throw new SORException(
          "Cannot remove rule index because parameter \"WithReasoning\" is set as false!");
    } else if (selectRuleSet(rulesetURI) == null) {
      throw new SORRuntimeException("No rule set is found: " + rulesetURI);
    }

    boolean isDeleted = false;

    try {
      String[] graphURIs = null;
      long gid1 = -1, gid2 = -1;

      Statement stmt = conn.createStatement();
      ResultSet rs = stmt.executeQuery(listGraphsWithRuleset(rulesetURI)
          .getSQL());
      // Each row is a graph set that uses this rule set; its rules are removed from the RETE graph
      // cached for that set.
      while (rs.next()) {
        if (!isDeleted) {
          deleteExtraIndex();
          isDeleted = true;
        }

        String graph = selectURI(rs.getLong("gsetid"));
        graphURIs = getGraphURIs(graph);
        String prefix = new StringBuilder("Rete_").append(getGID1(graphURIs))
            .toString();
        ReteGraph rete = reteMap.get(prefix);

        deleteInferenceResultWithGID3(rete, rulesetURI);

        // remove reference
        updateReteMap(prefix, graph);

        deleteInferenceResult(getGraphsetURI(graphURIs),
            createURI(rulesetURI));
      }
      stmt.close();
      rs.close();

      // graphURIs holds the graph set from the last row read. It is recorded again under the
      // "null" rule set with its first- and second-level graphs and no third level.
      if (graphURIs != null && graphURIs.length != 0) {
        gid1 = getGID1(graphURIs);
        gid2 = getGID2(graphURIs);

        addInferenceResult(getGraphsetURI(graphURIs), createURI("null"), gid1,
            gid2, null);
      }

      return true;
    } catch (Exception e) {
      throw new SORException("fail to remove rule index", e);
    } finally {
      if (isDeleted && reteMap.size() != 0) {
        createExtraIndex();

        // run stats
        runStatsOnAllTables();
      }
    }
  }

  @Override
  public synchronized boolean removeRuleIndex(String rulesetURI,
      String... graphURIs) throws SORException, SQLException {
    queryLock();

    if (!Config.withReasoning()) {
      logger
          .warn("Cannot remove rule index because parameter \"WithReasoning\" is set as false!");
      throw new SORException(
          "Cannot remove rule index because parameter \"WithReasoning\" is set as false!");
    }

    boolean isExisted = false;

    try {
      if (rulesetURI == null || rulesetURI.equals("null")) {
        rulesetURI = "null";
      } else if (selectRuleSet(rulesetURI) == null) {
        throw new SORRuntimeException("No rule set is found: " + rulesetURI);
      }

      // check if index existed for the requested combination
      isExisted = isRuleIndexExisted(getGraphsetURI(graphURIs), createURI(rulesetURI));

      // Nothing was dropped yet, and isExisted is false, so the finally block also does nothing.
      if (!isExisted) {
        // if not existed, then nothing to do, just return
        return true;
      }

      // drop index
      deleteExtraIndex();

      // get the first-level input graph
      long gid1 = getGID1(graphURIs);
      String prefix = new StringBuilder("Rete_").append(gid1).toString();

      ReteGraph rete = reteMap.get(prefix);

      // drop rules
      if (!rulesetURI.equals("null")) {
        deleteInferenceResultWithGID3(rete, rulesetURI);
      }

      deleteInferenceResultWithGID2(rete);
      deleteInferenceResultWithGID1(gid1);

      // The inference record is deleted before updateReteMap, whose query then sees only the rule
      // sets still indexed on this graph set.
      deleteInferenceResult(getGraphsetURI(graphURIs), createURI(rulesetURI));

      updateReteMap(prefix, getGraphsetURI(graphURIs), graphURIs);
    } catch (Exception e) {
      throw new SORException("fail to remove rule index", e);
    } finally {
      if (isExisted && reteMap.size() != 0) {
        createExtraIndex();

        // run stats
        runStatsOnAllTables();
      }
    }

    return true;
  }

  /**
   * Builds, without running it, a query for the gsetid column of the inference-result table,
   * filtered on rsetid against the ID createURI gives for the rule set.
   */
  private synchronized SelectStatementBasic listGraphsWithRuleset(
      String rulesetURI) throws SQLException, SORException {
    queryLock();

    Table inferenceTable = tableInferenceResult.getTable();
    SelectStatementBasic selectStmt = new SelectStatementBasic();
    selectStmt.addFrom(inferenceTable);
    selectStmt.addResult(inferenceTable.getColumn("gsetid"));
    selectStmt.addWhere(new SQLExpressionBinary(106,
        inferenceTable.getColumn("rsetid"), new SQLExpressionConstant(
            createURI(rulesetURI))));

    return selectStmt;
  }

  /**
   * Same as above with the roles swapped: returns rsetid values filtered on the graph set's ID.
   */
  private synchronized SelectStatementBasic listRulesetWithGraphs(String graph)
      throws SQLException, SORException {
    queryLock();

    Table inferenceTable = tableInferenceResult.getTable();
    SelectStatementBasic selectStmt = new SelectStatementBasic();
    selectStmt.addFrom(inferenceTable);
    selectStmt.addResult(inferenceTable.getColumn("rsetid"));
    selectStmt.addWhere(new SQLExpressionBinary(106,
        inferenceTable.getColumn("gsetid"), new SQLExpressionConstant(
            createURI(graph))));

    return selectStmt;
  }

  private synchronized void addProductionRule(ReteGraph rete,
      String rulesetURI, String... ruleURIs) throws Exception {
    queryLock();

    int size = ruleURIs.length;
    for (int i = 0; i < size; i++) {
      rete.addProductionRule(reteGraphUtil.toProductionRule(rulesetURI,
          selectRule(ruleURIs[i]), rete.getOutputGraphID(), rete
              .getInputGraphIDs()), conn);
    }
  }

  /**
   * Returns null when the rule set is not found. Any lookup failure is wrapped in SORException.
   */
  private synchronized Rule[] getRules(String rulesetURI) throws SORException {
    queryLock();

    try {
      RuleSet ruleset = selectRuleSet(rulesetURI);

      if (ruleset == null) {
        return null;
      }

      String[] ruleURIs = ruleset.getRule();

      int size = ruleURIs.length;
      Rule[] rules = new Rule[size];
      for (int i = 0; i < size; i++) {
        rules[i] = selectRule(ruleURIs[i]);
      }

      return rules;
    } catch (Exception e) {
      throw new SORException("fail to get rule set: " + rulesetURI, e);
    }
  }

  /**
   * Removes every subClassOf and subPropertyOf tuple stored in graph gid1, queried with a null
   * version.
   */
  private synchronized void deleteInferenceResultWithGID1(long gid1)
      throws SQLException, SORException {
    queryLock();

    ResultSet rs = tableSubClassOf.queryByGraphWithVersion(gid1, null);
    while (rs.next()) {
      deleteSubClassOf(rs.getLong("subid"), rs.getLong("superid"), gid1);
    }
    rs.close();

    rs = tableSubPropertyOf.queryByGraphWithVersion(gid1, null);
    while (rs.next()) {
      deleteSubPropertyOf(rs.getLong("subid"), rs.getLong("superid"), gid1);
    }
    rs.close();
  }

  private synchronized void deleteInferenceResultWithGID2(ReteGraph rete)
      throws SQLException, SORException {
    queryLock();

    reteGraphUtil.removeStandardProductionRule(rete, rete.getInputGraphIDs(),
        conn);
  }

  private synchronized void deleteInferenceResultWithGID3(ReteGraph rete,
      String rulesetURI) throws SQLException, SORException {
    queryLock();

    Rule[] rules = getRules(rulesetURI);
    if (rules == null) {
      return;
    }

    for (int i = 0, size = rules.length; i < size; i++) {
      rete.removeProductionRule(reteGraphUtil.getProductionRuleName(rulesetURI,
          rules[i].getURI()), conn);
    }
  }

  /**
   * Rules that selectRule cannot find are skipped. The result is always true.
   */
  private synchronized boolean deleteInferenceResultWithGID3(ReteGraph rete,
      String rulesetURI, String... ruleURIs) throws Exception {
    queryLock();

    int size = ruleURIs.length;
    Rule rule = null;
    for (int i = 0; i < size; i++) {
      rule = selectRule(ruleURIs[i]);
      if (rule != null) {
        rete.removeProductionRule(reteGraphUtil.getProductionRuleName(
            rulesetURI, rule.getURI()), conn);
      }
    }
    return true;
  }

  /**
   * The RETE graph is dropped from reteMap, its tables deleted and its graph links removed only
   * when no rule set remains indexed on the graph set.
   */
  private synchronized void updateReteMap(String prefix, String graph,
      String... graphURIs) throws SQLException, SORException {
    queryLock();

    Statement stmt = conn.createStatement();
    ResultSet tmpRs = stmt.executeQuery(listRulesetWithGraphs(graph).getSQL());
    if (!tmpRs.next()) {
      // remove mapping first
      ReteGraph rete = reteMap.remove(prefix);

      rete.deleteAllTables(conn, false);

      // update graphToReteGraphMap
      updateGraphToReteMap(rete, graphURIs);

      rete = null;
    }
    tmpRs.close();
    stmt.close();
  }

  /**
   * Every graph ID must already have a list here, as created when the RETE graph was linked.
   * List.remove drops only the first entry equal to rete.
   */
  private synchronized void updateGraphToReteMap(ReteGraph rete,
      String... graphURIs) throws SQLException, SORException {
    queryLock();

    long gid = 0;
    ArrayList<ReteGraph> reteGraphs = null;
    int size = graphURIs.length;
    for (int i = 0; i < size; i++) {
      gid = createURI(graphURIs[i]);
      reteGraphs = graphToReteGraphMap.get(gid);

      reteGraphs.remove(rete);
    }
  }

  /**
   * Inside a transaction every call returns the same transactionTime, so all writes in it share
   * one timestamp.
   */
  public synchronized long getSystemTime() {
    queryLock();

    if (isInTransaction) {
      return transactionTime;
    } else {
      return System.currentTimeMillis();
    }
  }

  /**
   * When concurrency mode is off, no latch is taken and the call always reports success.
   */
  public synchronized boolean lock() throws SORConcurrencyException {
    queryLock();

    if (Config.getConcurrencyMode())
      return latch.lock();
    else {
      return true;
    }
  }

  public synchronized void unlock() throws SORConcurrencyException {
    queryLock();

    if (Config.getConcurrencyMode())
      latch.unlock();
  }

  protected long localRuntime;

  /**
   * Reinitialises the ID keeper only when the shared "randomFlag" value differs from the one this
   * instance last saw. A missing row reads as 0.
   */
  public synchronized void synchronizeIdKeeper() throws SQLException {
    queryLock();

    long value = getRuntimeValue("randomFlag");
    if (value != localRuntime) {
      initializeIDKeeper();
      localRuntime = value;
    }
  }

  private SelectStatementBasic selectRuntime = null;
  private InsertStatementBasic insertRuntime = null;
  private UpdateStatement updateRuntime = null;

  /**
   * Returns 0 when the key has no row.
   */
  private synchronized long getRuntimeValue(String key) throws SQLException {
    queryLock();

    selectRuntime.setValue(0, key);
    ResultSet rs = selectRuntime.executeQuery();
    if (rs.next()) {
      long value = rs.getLong(1);
      rs.close();
      return value;
    } else {
      rs.close();
      return 0l;
    }
  }

  /**
   * Seeded from the clock at construction.
   */
  protected Random seed = new Random(System.currentTimeMillis());
  static {
    tableKB = new Table("kb");
    tableKB.addColumn("id", DatatypeFactory.createInt(), false);
    tableKB.addColumn("name", DatatypeFactory.createVarChar(50), false);
  }

  public synchronized void updateIdKeeper() throws SQLException {
    queryLock();

    // The loop redraws, so the flag is never Long.MIN_VALUE.
    long v = seed.nextLong();
    while (v == Long.MIN_VALUE) {
      v = seed.nextLong();
    }
    // Setting localRuntime before the write keeps synchronizeIdKeeper from reinitialising this
    // instance because of its own update.
    localRuntime = v;

    updateRuntimeValue("randomFlag", localRuntime);
  }

  /**
   * Updates the key only when the stored value differs; inserts a row when the key has none.
   */
  private synchronized void updateRuntimeValue(String key, long value)
      throws SQLException {
    queryLock();

    selectRuntime.setValue(0, key);
    ResultSet rs = selectRuntime.executeQuery();
    if (rs.next()) {
      long globalValue = rs.getLong(1);
      rs.close();
      if (globalValue != value) {
        updateRuntime.setValue(0, value);
        updateRuntime.setValue(1, key);
        updateRuntime.executeUpdate();
      }
    } else {
      rs.close();
      insertRuntime.setValue(0, key);
      insertRuntime.setValue(1, value);
      insertRuntime.executeUpdate();
    }
  }
}
