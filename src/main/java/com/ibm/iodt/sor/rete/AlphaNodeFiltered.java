/*
 * Keeps in the database the subset of a parent original node's rows that meet constant and
 * equality constraints, in a data table and a delta table named from the graph prefix and node id.
 * The constructor turns the constraints into columns and prebuilds four SQL strings: fill from the
 * parent's data, fill delta from the parent's delta, insert delta into data, and delete
 * delta-matched rows from data. initDB must run first to create and fill the tables. Each trigger
 * then pulls the parent's matching delta in, applies it to data, propagates to beta children and
 * empties the delta. cleanUp undoes initDB and detaches from the parent.
 */
package com.ibm.iodt.sor.rete;

import com.ibm.iodt.sor.db.sql.AbstractTableSingle;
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
import com.ibm.iodt.sor.db.sql.SQLUtils;
import com.ibm.iodt.sor.db.sql.SelectStatementBasic;
import com.ibm.iodt.sor.db.sql.Table;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

/**
 * An {@link AlphaNode} with constraints.
 * 
 */
public class AlphaNodeFiltered extends AlphaNode {
  private static Logger log = Logger.getLogger(AlphaNodeFiltered.class);

  private AlphaNodeOriginal parent;

  /**
   * Per element: null is a free element with its own column, a Long fixes the element to that
   * constant, and an Integer names an earlier position whose value it must equal.
   */
  private Object[] constraints;

  private Table dataTable;
  private Table deltaTable;
  /**
   * Indexed by tuple position. A free position maps to a real column E<i> and a constant position
   * to a constant expression. An equality position maps to the very Column of the position it
   * refers to, so the tables store only free elements plus G.
   */
  private SQLExpression[] dataColumns;
  private SQLExpression[] deltaColumns;
  private Column dataGIDColumn;
  private Column deltaGIDColumn;

  /**
   * dataSizeNew tracks the data row count from update counts, and dataSizeOld is the count at the
   * last statistics collection, which sets the re-collection thresholds.
   */
  private int dataSizeOld;
  private int dataSizeNew;
  private int deltaSize;
  /**
   * Physical columns are the free elements plus G; constraints {null, 5L, 0, null} give E0, E3 and
   * G, so 3.
   */
  private int columnCount;

  private String stmtInsertData;
  private String stmtInsertDelta;
  private String stmtUpdateDeltaPlus;
  private String stmtUpdateDeltaMinus;

  AlphaNodeFiltered(int id, ReteGraph graph, AlphaNodeKey key, AlphaNodeOriginal parent) {
    super(id, graph);

    this.tuple = key.tuple;
    this.parent = parent;
    this.constraints = key.constraints.clone();
    parent.addChild(this);

    dataTable = new Table(graph.getTablePrefix() + "_AA" + id);
    deltaTable = new Table(graph.getTablePrefix() + "_AD" + id);
    dataColumns = new SQLExpression[key.constraints.length];
    deltaColumns = new SQLExpression[key.constraints.length];
    // For constraints {null, 5L, 0}, position 0 becomes column E0, position 1 becomes the constant
    // 5 and position 2 reuses E0. The referenced index is smaller than i when AlphaNodeKey built
    // the key, so its entry is already filled.
    for (int i = 0; i < constraints.length; i++) {
      if (constraints[i] == null) {
        dataColumns[i] =
            new Column(dataTable, "E" + i, tuple.getDatatypes()[i], false);
        deltaColumns[i] =
            new Column(deltaTable, "E" + i, tuple.getDatatypes()[i], false);
        dataTable.addColumn((Column) dataColumns[i]);
        deltaTable.addColumn((Column) deltaColumns[i]);
      } else if (constraints[i] instanceof Long) {
        dataColumns[i] = deltaColumns[i] = new SQLExpressionConstant(((Long) constraints[i]).longValue());
      } else {
        dataColumns[i] = dataColumns[(Integer) constraints[i]];
        deltaColumns[i] = deltaColumns[(Integer) constraints[i]];
      }
    }
    dataGIDColumn = new Column(dataTable, "G", DatatypeFactory.createBigInt(), false);
    deltaGIDColumn = new Column(deltaTable, "G", DatatypeFactory.createBigInt(), false);
    dataTable.addColumn(dataGIDColumn);
    deltaTable.addColumn(deltaGIDColumn);
    // The delta's primary key spans every physical column, including G.
    deltaTable.setPrimaryKey(deltaTable.getColumns().toArray(new Column[0]));
    columnCount = dataTable.getColumns().size();

    // s1 and s2 select the parent's free columns and G from its data and delta tables, filtered by
    // the constants and equalities. s3 copies the whole delta. s4 is a correlated check that a
    // delta row equals a data row on every free column and on G.
    SelectStatementBasic s1 = new SelectStatementBasic();
    SelectStatementBasic s2 = new SelectStatementBasic();
    SelectStatementBasic s3 = new SelectStatementBasic();
    SelectStatementBasic s4 = new SelectStatementBasic();
    s1.addFrom(parent.getTable(false));
    s2.addFrom(parent.getTable(true));
    s3.addFrom(deltaTable);
    s4.addFrom(deltaTable);
    s4.addResult(new SQLExpressionConstant(0), "dummy");
    for (int i = 0; i < key.constraints.length; i++) {
      if (key.constraints[i] == null) {
        s1.addResult(parent.getColumn(false, i), "E" + i);
        s2.addResult(parent.getColumn(true, i), "E" + i);
        s3.addResult(deltaColumns[i], "E" + i);
        s4.addWhere(new SQLExpressionBinary(SQLExpressionBinary.EQUAL, deltaColumns[i], dataColumns[i]));
      } else if (key.constraints[i] instanceof Long) {
        s1.addWhere(
            new SQLExpressionBinary(SQLExpressionBinary.EQUAL, parent.getColumn(false, i), new SQLExpressionConstant(((Long) key.constraints[i]).longValue())));
        s2.addWhere(new SQLExpressionBinary(SQLExpressionBinary.EQUAL, parent.getColumn(true, i), new SQLExpressionConstant(((Long) key.constraints[i]).longValue())));
      } else {
        s1.addWhere(new SQLExpressionBinary(SQLExpressionBinary.EQUAL, parent.getColumn(false, i), parent.getColumn(false,
                                                                                                          (Integer) key.constraints[i])));
        s2.addWhere(new SQLExpressionBinary(SQLExpressionBinary.EQUAL, parent.getColumn(true, i), parent.getColumn(true,
                                                                                                         (Integer) key.constraints[i])));
      }
    }
    s1.addResult(parent.getGraphIDColumn(false), "G");
    s2.addResult(parent.getGraphIDColumn(true), "G");
    s3.addResult(deltaGIDColumn);
    s4.addWhere(new SQLExpressionBinary(SQLExpressionBinary.EQUAL, deltaGIDColumn, dataGIDColumn));

    this.stmtInsertData = new InsertStatementSubQuery(dataTable, s1).getSQL();
    this.stmtInsertDelta = new InsertStatementSubQuery(deltaTable, s2).getSQL();
    this.stmtUpdateDeltaPlus = new InsertStatementSubQuery(dataTable, s3).getSQL();
    this.stmtUpdateDeltaMinus = new DeleteStatement(dataTable).addWhere(new SQLExpressionExists(s4)).getSQL();
  }

  AlphaNodeOriginal getParent() {
    return parent;
  }

  Object[] getConstraints() {
    return constraints;
  }

  /**
   * isPlus chooses whether the delta is inserted into or deleted from data. stmtInsertDelta reads
   * the parent's delta table, so that table must already hold the changed rows.
   */
  void trigger(boolean isPlus, Statement stmt) throws SQLException {
    long time = System.currentTimeMillis();
    int result = stmt.executeUpdate(this.stmtInsertDelta);
    log.info("A" + this.id + ": Add delta: " + (System.currentTimeMillis() - time)
                            / 1000.0 + " (" + result + ")");
    // Nothing matched, so data, statistics and children are left untouched.
    if (result == 0)
      // no new results
      return;

    deltaSize = result;

    SQLUtils.collectStatistics(graph.getUserName(), deltaTable, stmt);

    if (isPlus) {
      // delta -> data (insertion)
      time = System.currentTimeMillis();
      result = stmt.executeUpdate(this.stmtUpdateDeltaPlus);
      log.info("A" + this.id + ": Update from delta(+): " + (System.currentTimeMillis() - time)
                               / 1000.0 + " (" + result + ")");
      dataSizeNew += result;
      // With dataSizeOld 100, the threshold is 100 + 50 + 10 = 160, so reaching 161 rows
      // recollects statistics and makes 161 the new base.
      if (dataSizeNew > dataSizeOld + dataSizeOld / 2 + 10) {
        dataSizeOld = dataSizeNew;
        SQLUtils.collectStatistics(graph.getUserName(), dataTable, stmt);
      }
    } else {
      // delta -> data (deletion)
      time = System.currentTimeMillis();
      result = stmt.executeUpdate(this.stmtUpdateDeltaMinus);
      log.info("A" + this.id + ": Update from delta(-): " + (System.currentTimeMillis() - time)
                               / 1000.0 + " (" + result + ")");
      dataSizeNew -= result;
      // This is the mirror rule for shrinking: with dataSizeOld 100, a count below 100/2 - 10 = 40
      // triggers re-collection.
      if (dataSizeNew < dataSizeOld / 2 - 10) {
        dataSizeOld = dataSizeNew;
        SQLUtils.collectStatistics(graph.getUserName(), dataTable, stmt);
      }
    }

    // Children run after data has been updated and while the delta rows are still present.
    for (BetaNode bChild : bChildren) {
      bChild.triggerAlpha(isPlus, stmt);
    }

    // A delta with rows times columns up to 150000 is emptied by DELETE, and a larger one is
    // dropped and recreated. For example, 50000 rows of 3 columns are deleted, but 50001 rows
    // cause a drop.
    if (deltaSize * columnCount <= 150000) {
      time = System.currentTimeMillis();
      result = stmt.executeUpdate(new DeleteStatement(deltaTable).getSQL());
      log.info("A" + this.id + ": Delete delta: " + (System.currentTimeMillis() - time)
                               / 1000.0 + " (" + result + ")");
    } else {
      time = System.currentTimeMillis();
      stmt.executeUpdate(deltaTable.getDropSQL());
      stmt.executeUpdate(deltaTable.getCreateSQL());
      log.info("A" + this.id + ": Delete delta: " + (System.currentTimeMillis() - time)
                               / 1000.0 + " (drop)");
    }
    SQLUtils.collectStatistics(graph.getUserName(), deltaTable, stmt);
  }

  AbstractTableSingle getTable(boolean isDelta) {
    if (isDelta) {
      return deltaTable;
    } else {
      return dataTable;
    }
  }

  /**
   * For a constrained position this may return a constant expression, or the same column as
   * another position, rather than a distinct column.
   */
  SQLExpression getColumn(boolean isDelta, int pos) {
    if (isDelta) {
      return deltaColumns[pos];
    } else {
      return dataColumns[pos];
    }
  }

  SQLExpression getGraphIDColumn(boolean isDelta) {
    if (isDelta) {
      return deltaGIDColumn;
    } else {
      return dataGIDColumn;
    }

  }

  /**
   * This answers from the tracked counter rather than a query, so it holds only after initDB or
   * restoreDataSize.
   */
  boolean isDataEmpty() {
    if (dataSizeNew == 0)
      return true;
    else
      return false;
  }

  /**
   * Resets both counters from one aggregate query over the data table. Without this or initDB they
   * stay zero, and isDataEmpty reports empty.
   */
  void restoreDataSize(Statement stmt) throws SQLException {
    ResultSet rs =
                   stmt.executeQuery(new SelectStatementBasic().addFrom(dataTable).addResult(new SQLExpressionAggregate(), "cnt").getSQL());
    rs.next();
    dataSizeOld = dataSizeNew = rs.getInt(1);
    rs.close();
  }

  /**
   * Fills data from the parent's current data table and sets both counters to the inserted row
   * count before adding indexes and metadata.
   */
  void initDB(Statement stmt) throws SQLException {
    stmt.executeUpdate(dataTable.getCreateSQL());
    stmt.executeUpdate(deltaTable.getCreateSQL());

    long time = System.currentTimeMillis();
    int result = stmt.executeUpdate(stmtInsertData);
    log.info("A" + this.id + ": Init data: " + (System.currentTimeMillis() - time)
                        / 1000.0 + " (" + result + ")");
    dataSizeNew = dataSizeOld = result;

    SQLUtils.collectStatistics(graph.getUserName(), dataTable, stmt);
    SQLUtils.collectStatistics(graph.getUserName(), deltaTable, stmt);

    // Each constant position gets an index on the parent, and cleanUp removes indexes at the same
    // positions.
    for (int i = 0; i < constraints.length; i++) {
      if (constraints[i] != null && constraints[i] instanceof Long) {
        parent.addIndex(i, stmt);
      }
    }
    stmt.executeUpdate(new InsertStatementBasic(graph.tableMetaAlpha,
                                                new SQLExpressionConstant(this.id),
                                                new SQLExpressionConstant(tuple.getName()),
                                                new SQLExpressionConstant(parent.getID())).getSQL());
    // Variables are numbered from 0 in order of first use. A referenced free position and the
    // positions pointing to it share a number, constants are copied, and unreferenced free
    // positions stay null. Constraints {null, 5L, 0, null} thus yield {0, 5L, 0, null}.
    Object[] binding = new Object[constraints.length];
    int count = 0;
    for (int i = 0; i < constraints.length; i++) {
      if (constraints[i] != null) {
        if (constraints[i] instanceof Long) {
          binding[i] = constraints[i];
        } else {
          if (binding[(Integer) constraints[i]] == null) {
            binding[(Integer) constraints[i]] = count++;
          }
          binding[i] = binding[(Integer) constraints[i]];
        }
      }
    }

    // One row is written per element, reusing the statement: kind 0 with null for free, 2 with the
    // constant, and 1 with the variable number.
    InsertStatementBasic is = new InsertStatementBasic(graph.tableMetaAlphaBinding);
    is.setValue(0, this.id);
    for (int i = 0; i < binding.length; i++) {
      is.setValue(1, i);
      if (binding[i] == null) {
        is.setValue(2, 0);
        is.setNull(3);
      } else if (binding[i] instanceof Long) {
        is.setValue(2, 2);
        is.setValue(3, ((Long) binding[i]).longValue());
      } else {
        is.setValue(2, 1);
        is.setValue(3, ((Integer) binding[i]).intValue());
      }
      stmt.executeUpdate(is.getSQL());
    }
  }

  /**
   * Drops both tables, removes the parent indexes added by initDB and this node's metadata rows,
   * then unregisters from the parent.
   */
  void cleanUp(Statement stmt) throws SQLException {
    stmt.executeUpdate(dataTable.getDropSQL());
    stmt.executeUpdate(deltaTable.getDropSQL());
    for (int i = 0; i < constraints.length; i++) {
      if (constraints[i] != null && constraints[i] instanceof Long) {
        parent.removeIndex(i, stmt);
      }
    }
    DeleteStatement ds = new DeleteStatement(graph.tableMetaAlpha);
    ds.addWhere(new SQLExpressionBinary(SQLExpressionBinary.EQUAL,
                                               graph.tableMetaAlpha.getColumn("ID"),
                                               new SQLExpressionConstant(id)));
    stmt.executeUpdate(ds.getSQL());

    ds = new DeleteStatement(graph.tableMetaAlphaBinding);
    ds.addWhere(new SQLExpressionBinary(SQLExpressionBinary.EQUAL,
                                               graph.tableMetaAlphaBinding.getColumn("ID"),
                                               new SQLExpressionConstant(id)));
    stmt.executeUpdate(ds.getSQL());

    parent.removeChild(this);
  }

  boolean isRemovable() {
    return bChildren.isEmpty();
  }
}
