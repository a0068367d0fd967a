/*
 * Lets a table be written both inside and outside a transaction by keeping changes in a companion
 * temp table and reading a merged view of both tables. The temp table holds full row copies tagged
 * by temptag: 0 marks a row added in the current transaction and 1 marks an original row removed
 * in it. While the DAO is in a transaction and no version is requested, reads run a union of the
 * current original rows not marked removed plus the rows marked added; in every other case they go
 * to the parent class. prepareStatement has to run before the query, insert and delete methods,
 * since they use the statements it builds. commit writes the markers into the original table's
 * hstart and hend columns, and rollback and clearTempTable empty the temp table.
 */
package com.ibm.iodt.sor.db;

import com.ibm.iodt.sor.db.sql.Column;
import com.ibm.iodt.sor.db.sql.Datatype;
import com.ibm.iodt.sor.db.sql.DatatypeBigInt;
import com.ibm.iodt.sor.db.sql.DatatypeDouble;
import com.ibm.iodt.sor.db.sql.DatatypeFloat;
import com.ibm.iodt.sor.db.sql.DatatypeInt;
import com.ibm.iodt.sor.db.sql.DatatypeSmallInt;
import com.ibm.iodt.sor.db.sql.DatatypeVarChar;
import com.ibm.iodt.sor.db.sql.DeleteStatement;
import com.ibm.iodt.sor.db.sql.InsertStatementBasic;
import com.ibm.iodt.sor.db.sql.InsertStatementSubQuery;
import com.ibm.iodt.sor.db.sql.SQLExpression;
import com.ibm.iodt.sor.db.sql.SQLExpressionAggregate;
import com.ibm.iodt.sor.db.sql.SQLExpressionBinary;
import com.ibm.iodt.sor.db.sql.SQLExpressionConstant;
import com.ibm.iodt.sor.db.sql.SQLExpressionExists;
import com.ibm.iodt.sor.db.sql.SQLExpressionIn;
import com.ibm.iodt.sor.db.sql.SQLExpressionNull;
import com.ibm.iodt.sor.db.sql.SQLExpressionUnary;
import com.ibm.iodt.sor.db.sql.SQLUtils;
import com.ibm.iodt.sor.db.sql.SelectStatement;
import com.ibm.iodt.sor.db.sql.SelectStatementBasic;
import com.ibm.iodt.sor.db.sql.SelectStatementUnion;
import com.ibm.iodt.sor.db.sql.TableSubQuery;
import com.ibm.iodt.sor.db.sql.UpdateStatement;
import com.ibm.iodt.sor.utils.Config;
import com.ibm.iodt.sor.utils.SORException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;

/**
 * Adds write paths to ReadOnlyTransactionTable. The inherited oriTable, tempTable, columnList,
 * columnSet, primaryKeys and columnTypeMap describe the table, and hasTempTable decides whether
 * any staging through the temp table happens.
 */
class TransactionTable extends ReadOnlyTransactionTable {

  /**
   * Supplies the transaction flags isInTransaction and isBatch, and the system time used for the
   * hstart and hend stamps.
   */
  protected DAO dao;
  /**
   * The ...WithTemp selects are merged views built by generateSelectStatementWithTemp. A field is
   * left null when prepareStatement finds that the table lacks the columns it filters on.
   */
  protected SelectStatement stmtSelectByIDAndGraphWithTemp;
  protected SelectStatement stmtSelectByKeyWithTemp;
  protected SelectStatement stmtSelectByAllWithTemp;
  protected SelectStatement stmtSelectBySubjectIDWithTemp;
  protected SelectStatement stmtSelectByObjectIDWithTemp;
  protected SelectStatement stmtSelectByIndividual1WithTemp;
  protected SelectStatement stmtSelectByIndividual2WithTemp;
  protected SelectStatement stmtSelectByGraphIDWithTemp;
  protected SelectStatement stmtSelectPureSubRelationWithTemp;
  protected SelectStatement stmtSelectEqualityWithTemp;

  /**
   * Insert into the original table. With a temp table, parameters 0 and 1 are hstart and hend and
   * the columns follow from index 2; without one, the columns start at index 0.
   */
  protected InsertStatementBasic stmtInsertIntoOriTable;
  /**
   * Insert into the temp table: parameter 0 is temptag and the columns follow from index 1.
   */
  protected InsertStatementBasic stmtInsertIntoTempTable;

  /**
   * Each deletes one exact-row marker from the temp table, matching on every column. Removed
   * matches temptag 1 and Added matches temptag 0.
   */
  protected DeleteStatement stmtDeleteRemovedFromTempTable;
  protected DeleteStatement stmtDeleteAddedFromTempTable;
  /**
   * Has no WHERE clause, so it empties the temp table; rollback and clearTempTable use it.
   */
  protected DeleteStatement stmtDeleteAllInTempTable;
  protected DeleteStatement stmtDeleteVersionInfo;

  /**
   * Stamps hend on open original rows that have a removal marker; it is built only when there is a
   * temp table.
   */
  protected UpdateStatement stmtUpdateForCommit;
  /**
   * Version-closing updates that deleteTuple uses outside a transaction. The filter columns bind
   * first and the system time binds right after them.
   */
  protected UpdateStatement stmtUpdateVersionInfoByAll;
  protected UpdateStatement stmtUpdateVersionInfoByObjectID;
  protected UpdateStatement stmtUpdateVersionInfoBySubjectID;
  protected UpdateStatement stmtUpdateVersionInfoByIndividual1;
  protected UpdateStatement stmtUpdateVersionInfoByIndividual2;
  protected UpdateStatement stmtUpdateVersionInfoByID;

  /**
   * hasTempTable goes to the parent class; dao is kept for its transaction flags and its clock.
   */
  public TransactionTable(final String tableName, final boolean hasTempTable, final DAO dao) {
    super(tableName, hasTempTable);
    this.dao = dao;
  }

  /**
   * Reads the current row of resultSet into one pair per name, in the same order. The JDBC getter
   * is chosen from the column's Datatype in columnTypeMap. wasNull is checked after each read
   * because primitive getters return 0 for SQL NULL, and a NULL becomes the name-only
   * ParameterPair. A column whose type is none of the six handled leaves its slot null.
   */
  private ParameterPair[] getParameterPairFromResultSet(final String[] columnNames, final ResultSet resultSet)
      throws SQLException, SORException {
    final ParameterPair pairs[] = new ParameterPair[columnNames.length];
    for (int i = 0; i < pairs.length; ++i) {
      final Datatype type = columnTypeMap.get(columnNames[i]);
      if (type instanceof DatatypeBigInt) {
        final long v = resultSet.getLong(columnNames[i]);
        if (resultSet.wasNull()) {
          pairs[i] = new ParameterPair(columnNames[i]);
        } else {
          pairs[i] = new ParameterPair(columnNames[i], v);
        }
      } else if (type instanceof DatatypeDouble) {
        final double v = resultSet.getDouble(columnNames[i]);
        if (resultSet.wasNull()) {
          pairs[i] = new ParameterPair(columnNames[i]);
        } else {
          pairs[i] = new ParameterPair(columnNames[i], v);
        }
      } else if (type instanceof DatatypeFloat) {
        final float v = resultSet.getFloat(columnNames[i]);
        if (resultSet.wasNull()) {
          pairs[i] = new ParameterPair(columnNames[i]);
        } else {
          pairs[i] = new ParameterPair(columnNames[i], v);
        }
      } else if (type instanceof DatatypeInt) {
        final int v = resultSet.getInt(columnNames[i]);
        if (resultSet.wasNull()) {
          pairs[i] = new ParameterPair(columnNames[i]);
        } else {
          pairs[i] = new ParameterPair(columnNames[i], v);
        }
      } else if (type instanceof DatatypeSmallInt) {
        final short v = resultSet.getShort(columnNames[i]);
        if (resultSet.wasNull()) {
          pairs[i] = new ParameterPair(columnNames[i]);
        } else {
          pairs[i] = new ParameterPair(columnNames[i], v);
        }
      } else if (type instanceof DatatypeVarChar) {
        final String v = resultSet.getString(columnNames[i]);
        if (resultSet.wasNull()) {
          pairs[i] = new ParameterPair(columnNames[i]);
        } else {
          pairs[i] = new ParameterPair(columnNames[i], v);
        }
      }
    }
    return pairs;
  }

  @Override
  void prepareStatement(final Connection conn) throws SQLException {
    // The parent prepares its own statements first. Clearing the fields below means a field that
    // is not rebuilt stays null instead of keeping a statement prepared on an earlier connection.
    super.prepareStatement(conn);
    this.stmtSelectByIDAndGraphWithTemp = null;
    this.stmtSelectByKeyWithTemp = null;
    this.stmtSelectByAllWithTemp = null;
    this.stmtSelectBySubjectIDWithTemp = null;
    this.stmtSelectByObjectIDWithTemp = null;
    this.stmtSelectByIndividual1WithTemp = null;
    this.stmtSelectByIndividual2WithTemp = null;
    this.stmtInsertIntoOriTable = null;
    this.stmtInsertIntoTempTable = null;
    this.stmtDeleteRemovedFromTempTable = null;
    this.stmtDeleteAddedFromTempTable = null;
    this.stmtUpdateForCommit = null;
    this.stmtDeleteAllInTempTable = null;
    this.stmtDeleteVersionInfo = null;
    this.stmtUpdateVersionInfoByAll = null;
    this.stmtUpdateVersionInfoBySubjectID = null;
    this.stmtUpdateVersionInfoByObjectID = null;
    this.stmtUpdateVersionInfoByIndividual1 = null;
    this.stmtUpdateVersionInfoByIndividual2 = null;
    this.stmtUpdateVersionInfoByID = null;

    // Set Select Statement
    if (this.columnSet.contains("id") && this.columnSet.contains("graphid") && this.hasTempTable) {
      // Filters on id and graphid, which queryByIDAndGraphWithVersion binds at indexes 0 and 1.
      this.stmtSelectByIDAndGraphWithTemp = generateSelectStatementWithTemp(new String[] { "id", "graphid" });
      this.stmtSelectByIDAndGraphWithTemp.prepareStatement(conn);
    }

    // Set Insert Statement
    this.stmtInsertIntoOriTable = new InsertStatementBasic(this.oriTable);
    this.stmtInsertIntoOriTable.prepareStatement(conn);
    if (this.hasTempTable) {
      this.stmtInsertIntoTempTable = new InsertStatementBasic(this.tempTable);
      this.stmtInsertIntoTempTable.prepareStatement(conn);

      // Key lookup over the merged view. insertTuple uses it to refuse a key that is already
      // visible inside the transaction.
      this.stmtSelectByKeyWithTemp = generateSelectStatementWithTemp(this.primaryKeys);
      this.stmtSelectByKeyWithTemp.prepareStatement(conn);

      // Set Delete Statement
      DeleteStatement s = new DeleteStatement(this.tempTable);
      // One parameter constant per column, registered in columnList order, so index i binds
      // columnList.get(i).
      SQLExpressionConstant[] constants = new SQLExpressionConstant[this.columnList.size()];
      for (int i = 0; i < constants.length; ++i) {
        constants[i] = getColumnConstant(this.columnList.get(i));
      }
      s.addWhere(generateWhereClause(this.tempTable, this.columnList.toArray(new String[this.columnList.size()]),
          constants));
      s.addWhere(generateTempTableWhereClause(false));
      for (int i = 0; i < constants.length; ++i) {
        s.registerParameter(constants[i]);
      }
      s.prepareStatement(conn);
      this.stmtDeleteRemovedFromTempTable = s;
      // Same shape again but matching temptag 0, so deleteTuple can cancel a row that was added
      // earlier in the same transaction.
      s = new DeleteStatement(this.tempTable);
      constants = new SQLExpressionConstant[this.columnList.size()];
      for (int i = 0; i < constants.length; ++i) {
        constants[i] = getColumnConstant(this.columnList.get(i));
      }
      s.addWhere(generateWhereClause(this.tempTable, this.columnList.toArray(new String[this.columnList.size()]),
          constants));
      s.addWhere(generateTempTableWhereClause(true));
      for (int i = 0; i < constants.length; ++i) {
        s.registerParameter(constants[i]);
      }
      s.prepareStatement(conn);
      this.stmtDeleteAddedFromTempTable = s;
    }

    if (this.hasTempTable) {
      final String[] allCols = this.columnList.toArray(new String[this.columnList.size()]);
      // Whole-row filter, shared by queryByAllWithVersion and deleteTupleByAll.
      this.stmtSelectByAllWithTemp = generateSelectStatementWithTemp(allCols);
      this.stmtSelectByAllWithTemp.prepareStatement(conn);
      this.stmtUpdateVersionInfoByAll = generateUpdateVersionInfoStatement(allCols);
      this.stmtUpdateVersionInfoByAll.prepareStatement(conn);
    }

    // The subject, object and individual column pairs each get a merged select for deletes inside
    // a transaction and a version update for deletes outside one. Both need graphid and a temp
    // table.
    if (this.columnSet.contains("subjectid") && this.columnSet.contains("graphid") && this.hasTempTable) {
      final String[] cols = new String[] { "subjectid", "graphid" };
      this.stmtSelectBySubjectIDWithTemp = generateSelectStatementWithTemp(cols);
      this.stmtSelectBySubjectIDWithTemp.prepareStatement(conn);
      this.stmtUpdateVersionInfoBySubjectID = generateUpdateVersionInfoStatement(cols);
      this.stmtUpdateVersionInfoBySubjectID.prepareStatement(conn);
    }

    if (this.columnSet.contains("objectid") && this.columnSet.contains("graphid") && this.hasTempTable) {
      final String[] cols = new String[] { "objectid", "graphid" };
      this.stmtSelectByObjectIDWithTemp = generateSelectStatementWithTemp(cols);
      this.stmtSelectByObjectIDWithTemp.prepareStatement(conn);
      this.stmtUpdateVersionInfoByObjectID = generateUpdateVersionInfoStatement(cols);
      this.stmtUpdateVersionInfoByObjectID.prepareStatement(conn);
    }

    if (this.columnSet.contains("individualid1") && this.columnSet.contains("graphid") && this.hasTempTable) {
      final String[] cols = new String[] { "individualid1", "graphid" };
      this.stmtSelectByIndividual1WithTemp = generateSelectStatementWithTemp(cols);
      this.stmtSelectByIndividual1WithTemp.prepareStatement(conn);
      this.stmtUpdateVersionInfoByIndividual1 = generateUpdateVersionInfoStatement(cols);
      this.stmtUpdateVersionInfoByIndividual1.prepareStatement(conn);
    }

    if (this.columnSet.contains("individualid2") && this.columnSet.contains("graphid") && this.hasTempTable) {
      final String[] cols = new String[] { "individualid2", "graphid" };
      this.stmtSelectByIndividual2WithTemp = generateSelectStatementWithTemp(cols);
      this.stmtSelectByIndividual2WithTemp.prepareStatement(conn);
      this.stmtUpdateVersionInfoByIndividual2 = generateUpdateVersionInfoStatement(cols);
      this.stmtUpdateVersionInfoByIndividual2.prepareStatement(conn);
    }

    // Only the version update is built here; the matching select on id and graphid was built at
    // the top.
    if (this.columnSet.contains("id") && this.columnSet.contains("graphid") && this.hasTempTable) {
      this.stmtUpdateVersionInfoByID = generateUpdateVersionInfoStatement(new String[] { "id", "graphid" });
      this.stmtUpdateVersionInfoByID.prepareStatement(conn);
    }

    // Graph-wide merged view read by queryByGraphWithVersion.
    if (this.columnSet.contains("graphid") && this.hasTempTable) {
      this.stmtSelectByGraphIDWithTemp = generateSelectStatementWithTemp(new String[] { "graphid" });
      this.stmtSelectByGraphIDWithTemp.prepareStatement(conn);
    }

    // Update Statement
    if (this.hasTempTable) {
      // Sets hend on each open original row (hend IS NULL) for which the temp table holds a
      // temptag 1 row that is equal on every column.
      this.stmtUpdateForCommit = new UpdateStatement(this.oriTable);
      // Set where Clause
      final SelectStatementBasic stmt = new SelectStatementBasic();
      stmt.addFrom(this.tempTable);
      stmt.addWhere(new SQLExpressionBinary(SQLExpressionBinary.EQUAL, this.tempTable.getColumn("temptag"),
          new SQLExpressionConstant(1)));
      for (int i = 0; i < this.columnList.size(); ++i) {
        stmt.addWhere(new SQLExpressionBinary(SQLExpressionBinary.EQUAL,
            this.tempTable.getColumn(this.columnList.get(i)), this.oriTable.getColumn(this.columnList.get(i))));
      }
      stmt.addResult(this.tempTable.getColumn("temptag"));
      this.stmtUpdateForCommit.addWhere(new SQLExpressionExists(stmt));
      this.stmtUpdateForCommit.addWhere(new SQLExpressionUnary(SQLExpressionUnary.IS_NULL,
          this.oriTable.getColumn("hend")));
      // Only this constant is registered as a parameter, so commit binds the timestamp at index 0.
      final SQLExpressionConstant constant = new SQLExpressionConstant(0L);
      this.stmtUpdateForCommit.addSetValue(this.oriTable.getColumn("hend"), constant);
      this.stmtUpdateForCommit.registerParameter(constant);
      this.stmtUpdateForCommit.prepareStatement(conn);

      this.stmtDeleteAllInTempTable = new DeleteStatement(this.tempTable);
      this.stmtDeleteAllInTempTable.prepareStatement(conn);
    }

    // The relation and equality extraction queries read the merged view and are built whenever
    // both subid and superid are columns.
    if (this.columnSet.contains("subid") && this.columnSet.contains("superid")) {
      this.stmtSelectPureSubRelationWithTemp = generateSubRelationExtractionStatementWithTemp();
      this.stmtSelectPureSubRelationWithTemp.prepareStatement(conn);
      this.stmtSelectEqualityWithTemp = generateEqualityExtractionStatementWithTemp();
      this.stmtSelectEqualityWithTemp.prepareStatement(conn);
    }
  }

  /**
   * Needs exactly one pair per column. Pairs are keyed by name, so the caller's order does not
   * matter, and a repeated name keeps the last pair. The merged view is used only inside a
   * transaction, with a temp table, for the current version (null); any other case goes to the
   * parent with the pairs unchanged.
   */
  @Override
  ResultSet queryByAllWithVersion(final ParameterPair[] pairs, final Long version) throws SQLException {
    final HashMap<String, ParameterPair> hashMap = new HashMap<String, ParameterPair>();
    if (pairs.length != this.columnList.size()) {
      throw new SQLException();
    }
    for (int i = 0; i < pairs.length; ++i) {
      hashMap.put(pairs[i].columnName, pairs[i]);
    }

    if (this.dao.isInTransaction && this.hasTempTable && version == null) {
      for (int i = 0; i < this.columnList.size(); ++i) {
        // Binds in columnList order, which is the order in which the view's constants were
        // registered.
        setValue(this.stmtSelectByAllWithTemp, i, hashMap.get(this.columnList.get(i)));
      }
      return this.stmtSelectByAllWithTemp.executeQuery();
    } else {
      return super.queryByAllWithVersion(pairs, version);
    }
  }

  /**
   * Inside a transaction with a temp table and no version, returns the original rows with this id
   * and graph that are not marked removed, plus the rows added in the transaction. Otherwise the
   * parent answers.
   */
  @Override
  ResultSet queryByIDAndGraphWithVersion(final long id, final long graphid, final Long version) throws SQLException {
    if (this.dao.isInTransaction && this.hasTempTable && version == null) {
      this.stmtSelectByIDAndGraphWithTemp.setValue(0, id);
      this.stmtSelectByIDAndGraphWithTemp.setValue(1, graphid);
      return this.stmtSelectByIDAndGraphWithTemp.executeQuery();
    } else {
      return super.queryByIDAndGraphWithVersion(id, graphid, version);
    }
  }

  /**
   * Same dispatch as above. The graph id is the only value bound, at index 0, and one shared
   * constant feeds it to both t1 and t2 of the equality query.
   */
  @Override
  ResultSet queryByEqualityWithVersion(final long graphid, final Long version) throws SQLException {
    if (this.dao.isInTransaction && this.hasTempTable && version == null) {
      this.stmtSelectEqualityWithTemp.setValue(0, graphid);
      return this.stmtSelectEqualityWithTemp.executeQuery();
    } else {
      return super.queryByEqualityWithVersion(graphid, version);
    }
  }

  /**
   * Same dispatch, for the sub-relation query over the merged view.
   */
  @Override
  ResultSet queryByRelationWithVersion(final long graphid, final Long version) throws SQLException {
    if (this.dao.isInTransaction && this.hasTempTable && version == null) {
      this.stmtSelectPureSubRelationWithTemp.setValue(0, graphid);
      return this.stmtSelectPureSubRelationWithTemp.executeQuery();
    } else {
      return super.queryByRelationWithVersion(graphid, version);
    }
  }

  /**
   * Same dispatch, for all rows of one graph.
   */
  @Override
  ResultSet queryByGraphWithVersion(final long graphid, final Long version) throws SQLException {
    if (this.dao.isInTransaction && this.hasTempTable && version == null) {
      this.stmtSelectByGraphIDWithTemp.setValue(0, graphid);
      return this.stmtSelectByGraphIDWithTemp.executeQuery();
    } else {
      return super.queryByGraphWithVersion(graphid, version);
    }
  }

  /**
   * Returns true when a row was written. It returns false when the key already exists, when
   * nothing was written, or when SQLUtils classifies the failure as 75; other SQLExceptions
   * propagate. The path depends on Config.withReasoning, dao.isBatch, hasTempTable and
   * dao.isInTransaction. Only the non-batch reasoning path with a temp table checks the key first.
   */
  @Override
  boolean insertTuple(final ParameterPair... pairs) throws SQLException {
    try {
      final HashMap<String, ParameterPair> hashMap = new HashMap<String, ParameterPair>();
      if (pairs.length != this.columnList.size()) {
        throw new SQLException();
      }
      for (int i = 0; i < pairs.length; ++i) {
        hashMap.put(pairs[i].columnName, pairs[i]);
      }

      int count = 0;
      // Without reasoning, rows go straight into the original table. With a temp table they get
      // hstart set to the system time and hend set to NULL, so they are current at once.
      if (!Config.withReasoning()) {
        // If no reasoning.
        if (!this.hasTempTable) {
          // If no temp table
          for (int i = 0; i < this.columnList.size(); ++i) {
            final ParameterPair pair = hashMap.get(this.columnList.get(i));
            if (pair == null) {
              throw new SQLException();
            }
            setValue(this.stmtInsertIntoOriTable, i, pair);
          }
          count = this.stmtInsertIntoOriTable.executeUpdate();
          if (count != 0) {
            return true;
          } else {
            return false;
          }
        } else {
          this.stmtInsertIntoOriTable.setValue(0, this.dao.getSystemTime());
          this.stmtInsertIntoOriTable.setNull(1);
          for (int i = 0; i < this.columnList.size(); ++i) {
            final ParameterPair pair = hashMap.get(this.columnList.get(i));
            if (pair == null) {
              throw new SQLException();
            }
            setValue(this.stmtInsertIntoOriTable, i + 2, pair);
          }
          count = this.stmtInsertIntoOriTable.executeUpdate();
          if (count != 0) {
            return true;
          } else {
            return false;
          }
        }
      } else {
        // Reasoning
        // If batch reasoning is on
        if (this.dao.isBatch) {
          if (!this.hasTempTable) {
            // If no temp table
            for (int i = 0; i < this.columnList.size(); ++i) {
              final ParameterPair pair = hashMap.get(this.columnList.get(i));
              if (pair == null) {
                throw new SQLException();
              }
              setValue(this.stmtInsertIntoOriTable, i, pair);
            }
            count = this.stmtInsertIntoOriTable.executeUpdate();
            if (count != 0) {
              return true;
            } else {
              return false;
            }
          } else {
            // Put the tuple into the temp table.
            this.stmtInsertIntoTempTable.setValue(0, 0);
            for (int i = 0; i < this.columnList.size(); ++i) {
              final ParameterPair pair = hashMap.get(this.columnList.get(i));
              setValue(this.stmtInsertIntoTempTable, i + 1, pair);
            }
            count = this.stmtInsertIntoTempTable.executeUpdate();
            if (count != 0) {
              return true;
            } else {
              return false;
            }
          }
        } else {
          // If batch reasoning is off.
          if (!this.hasTempTable) {
            // If no temp table.
            for (int i = 0; i < this.columnList.size(); ++i) {
              final ParameterPair pair = hashMap.get(this.columnList.get(i));
              if (pair == null) {
                throw new SQLException();
              }
              setValue(this.stmtInsertIntoOriTable, i, pair);
            }
            count = this.stmtInsertIntoOriTable.executeUpdate();
            if (count != 0) {
              return true;
            } else {
              return false;
            }
          } else {
            // Outside a transaction, the key is checked against the original table through the
            // parent's versioned lookup, with -1L bound after the key values as the version
            // parameter.
            if (!this.dao.isInTransaction) {
              // Not in transaction.
              for (int i = 0; i < this.primaryKeys.length; ++i) {
                final ParameterPair pair = hashMap.get(this.primaryKeys[i]);
                if (pair == null) {
                  throw new SQLException();
                }
                setValue(this.stmtSelectByKeyWithVersion, i, pair);
              }
              this.stmtSelectByKeyWithVersion.setValue(this.primaryKeys.length, -1L);
              final ResultSet rs = this.stmtSelectByKeyWithVersion.executeQuery();
              // Any row with this key means the insert is refused without writing anything.
              if (rs.next()) {
                rs.close();
                return false;
              } else {
                rs.close();
                this.stmtInsertIntoOriTable.setValue(0, this.dao.getSystemTime());
                this.stmtInsertIntoOriTable.setNull(1);
                for (int i = 0; i < this.columnList.size(); ++i) {
                  final ParameterPair pair = hashMap.get(this.columnList.get(i));
                  setValue(this.stmtInsertIntoOriTable, i + 2, pair);
                }
                count = this.stmtInsertIntoOriTable.executeUpdate();
                if (count != 0) {
                  return true;
                } else {
                  return false;
                }
              }
            } else {
              // In transaction
              for (int i = 0; i < this.primaryKeys.length; ++i) {
                final ParameterPair pair = hashMap.get(this.primaryKeys[i]);
                if (pair == null) {
                  throw new SQLException();
                }
                setValue(this.stmtSelectByKeyWithTemp, i, pair);
              }
              final ResultSet rs = this.stmtSelectByKeyWithTemp.executeQuery();
              if (rs.next()) {
                rs.close();
                return false;
              } else {
                rs.close();
                // Try eliminating the "To be deleted" tuple in the temp table.
                for (int i = 0; i < this.columnList.size(); ++i) {
                  final ParameterPair pair = hashMap.get(this.columnList.get(i));
                  if (pair == null) {
                    throw new SQLException();
                  }
                  setValue(this.stmtDeleteRemovedFromTempTable, i, pair);
                }
                final int changed = this.stmtDeleteRemovedFromTempTable.executeUpdate();
                if (changed == 0) {
                  // No record in the temp table is eliminated.
                  this.stmtInsertIntoTempTable.setValue(0, 0);
                  for (int i = 0; i < this.columnList.size(); ++i) {
                    final ParameterPair pair = hashMap.get(this.columnList.get(i));
                    setValue(this.stmtInsertIntoTempTable, i + 1, pair);
                  }
                  count = this.stmtInsertIntoTempTable.executeUpdate();
                } else if (changed != 1) {
                  throw new SQLException();
                }
                if (count != 0) {
                  return true;
                } else {
                  return false;
                }
              }
            }
          }
        }
      }
    } catch (final SQLException e) {
      // Classification 75 from SQLUtils becomes a false result rather than an exception.
      if (SQLUtils.classifySQLException(e) == 75) {
        return false;
      } else {
        throw e;
      }
    }
  }

  /**
   * Returns the number of rows deleted or marked. Which statements are used depends on id and
   * graphid being columns of the table.
   */
  @Override
  int deleteTupleByID(final long id, final long graphid) throws SQLException, SORException {
    return deleteTuple(this.stmtSelectByIDAndGraphWithTemp, this.stmtUpdateVersionInfoByID, new ParameterPair[] {
        new ParameterPair("id", id), new ParameterPair("graphid", graphid) });
  }

  /**
   * Like the other single-column deletes, this pairs the value with graphid and discards the count
   * that deleteTuple returns.
   */
  @Override
  void deleteTupleByIndividualID1(final long individualID1, final long graphid) throws SQLException, SORException {
    deleteTuple(this.stmtSelectByIndividual1WithTemp, this.stmtUpdateVersionInfoByIndividual1, new ParameterPair[] {
        new ParameterPair("individualid1", individualID1), new ParameterPair("graphid", graphid) });
  }

  @Override
  void deleteTupleByIndividualID2(final long individualID2, final long graphid) throws SQLException, SORException {
    deleteTuple(this.stmtSelectByIndividual2WithTemp, this.stmtUpdateVersionInfoByIndividual2, new ParameterPair[] {
        new ParameterPair("individualid2", individualID2), new ParameterPair("graphid", graphid) });
  }

  /**
   * Needs a temp table and one pair per column, otherwise it throws SORException. The pairs are
   * reordered into columnList order because stmtSelectByAllWithTemp and stmtUpdateVersionInfoByAll
   * bind by position. For example, with columns [a, b], pairs (b, a) become (a, b), while pairs
   * (a, a) leave b missing and fail.
   */
  @Override
  int deleteTupleByAll(final ParameterPair[] pairs) throws SORException, SQLException {
    if (pairs.length != this.columnList.size() || !this.hasTempTable) {
      throw new SORException("Parameter Error!");
    } else {
      final HashMap<String, ParameterPair> pairMap = new HashMap<String, ParameterPair>();
      for (int i = 0; i < pairs.length; ++i) {
        pairMap.put(pairs[i].columnName, pairs[i]);
      }
      final ParameterPair[] newPairs = new ParameterPair[pairs.length];
      for (int i = 0; i < newPairs.length; ++i) {
        newPairs[i] = pairMap.get(this.columnList.get(i));
        if (newPairs[i] == null) {
          throw new SORException("Parameter Error!");
        }
      }
      return deleteTuple(this.stmtSelectByAllWithTemp, this.stmtUpdateVersionInfoByAll, newPairs);
    }
  }

  @Override
  void deleteTupleBySubjectID(final long subjectID, final long graphid) throws SQLException, SORException {
    deleteTuple(this.stmtSelectBySubjectIDWithTemp, this.stmtUpdateVersionInfoBySubjectID, new ParameterPair[] {
        new ParameterPair("subjectid", subjectID), new ParameterPair("graphid", graphid) });
  }

  @Override
  void deleteTupleByObjectID(final long objectID, final long graphid) throws SQLException, SORException {
    deleteTuple(this.stmtSelectByObjectIDWithTemp, this.stmtUpdateVersionInfoByObjectID, new ParameterPair[] {
        new ParameterPair("objectid", objectID), new ParameterPair("graphid", graphid) });
  }

  /**
   * Deletes the rows matching pairs, which must come in the statements' parameter order. Inside a
   * transaction the original table is not touched: each visible matching row either loses its
   * added marker (temptag 0) or gets a removal marker (temptag 1), and the number of visible rows
   * handled is returned. Outside a transaction the matching rows are closed through
   * stmtUpdateVersionInfo, and its update count is returned.
   */
  private int deleteTuple(final SelectStatement stmtSelectWithTemp, final UpdateStatement stmtUpdateVersionInfo,
      final ParameterPair[] pairs) throws SQLException, SORException {
    final String[] cols = new String[pairs.length];
    int result = 0;
    for (int i = 0; i < cols.length; ++i) {
      cols[i] = pairs[i].columnName;
    }
    if (this.dao.isInTransaction) {
      for (int i = 0; i < pairs.length; ++i) {
        setValue(stmtSelectWithTemp, i, pairs[i]);
      }
      final ResultSet rs = stmtSelectWithTemp.executeQuery();
      try {
        // Each visible row is read back in full, so the marker statements can match it on every
        // column.
        while (rs.next()) {
          // Reads back every column, in columnList order, as the marker statements expect.
          final ParameterPair[] p = getParameterPairFromResultSet(
              this.columnList.toArray(new String[this.columnList.size()]), rs);
          for (int i = 0; i < p.length; ++i) {
            setValue(this.stmtDeleteAddedFromTempTable, i, p[i]);
          }
          // If the row was added in this transaction, deleting its added marker is enough.
          // Otherwise it is an original row, and it gets a removal marker that commit turns into
          // an hend stamp.
          final int changed = this.stmtDeleteAddedFromTempTable.executeUpdate();
          if (changed == 0) {
            // Parameter 0 is temptag, and 1 marks removal.
            this.stmtInsertIntoTempTable.setValue(0, 1);
            for (int i = 0; i < p.length; ++i) {
              setValue(this.stmtInsertIntoTempTable, i + 1, p[i]);
            }
            this.stmtInsertIntoTempTable.executeUpdate();
          } else if (changed != 1) {
            throw new SQLException();
          }
          // Each visible row is counted once, whether its marker was cancelled or a new one was
          // written.
          ++result;
        }
      } finally {
        // The result set is closed even when a marker step throws.
        rs.close();
      }
      return result;
    } else {
      for (int i = 0; i < pairs.length; ++i) {
        setValue(stmtUpdateVersionInfo, i, pairs[i]);
      }
      // The system time binds right after the filter values, for example at index 2 for
      // (subjectid, graphid).
      stmtUpdateVersionInfo.setValue(pairs.length, this.dao.getSystemTime());
      result = stmtUpdateVersionInfo.executeUpdate();
      return result;
    }
  }

  @Override
  void deleteVersion(final String versionName) throws SQLException {
    this.stmtDeleteVersionInfo.setValue(0, versionName);
    this.stmtDeleteVersionInfo.executeUpdate();
  }

  /**
   * Maps added=true to temptag 0 and added=false to temptag 1, the same encoding that the inline
   * literals in commit and clearDuplicateFromTempTable use.
   */
  private SQLExpression generateTempTableWhereClause(final boolean added) {
    if (added) {
      return new SQLExpressionBinary(SQLExpressionBinary.EQUAL, getTempTable().getColumn("temptag"),
          new SQLExpressionConstant(0));
    } else {
      return new SQLExpressionBinary(SQLExpressionBinary.EQUAL, getTempTable().getColumn("temptag"),
          new SQLExpressionConstant(1));
    }
  }

  /**
   * Creates one parameter constant per filter column and registers each one once, in column order.
   * The same constants are reused in all three subqueries, so callers bind one value per column.
   */
  private SelectStatement generateSelectStatementWithTemp(final String[] columns) {
    final SQLExpressionConstant[] paras = new SQLExpressionConstant[columns.length];
    for (int i = 0; i < paras.length; ++i) {
      paras[i] = getColumnConstant(columns[i]);
    }

    final SelectStatement stmt = generateSelectStatementWithTemp(columns, paras);
    for (int i = 0; i < paras.length; ++i) {
      stmt.registerParameter(paras[i]);
    }

    return stmt;
  }

  /**
   * Builds the merged view: original rows that match the filter and pass the current-version
   * clause, minus those with an equal temptag 1 row, unioned with temp rows that match the filter
   * and are tagged 0. For example, if the original table holds R1 and R2 for graph 5, and in this
   * transaction R2 was deleted and R3 inserted, filtering on graph 5 yields R1 and R3. The caller
   * registers paras.
   */
  private SelectStatement generateSelectStatementWithTemp(final String[] columns, final SQLExpressionConstant[] paras) {
    final SelectStatementBasic stmt = new SelectStatementBasic();
    final SelectStatementBasic stmt1 = new SelectStatementBasic();
    final SelectStatementBasic stmt2 = new SelectStatementBasic();
    stmt.addFrom(this.oriTable);
    showAllColumns(this.oriTable, stmt);
    stmt.addWhere(generateWhereClause(this.oriTable, columns, paras));
    stmt.addWhere(generateVersionWhereClause(this.oriTable, null, true));
    stmt1.addFrom(this.tempTable);
    showAllColumns(this.tempTable, stmt1);
    stmt1.addWhere(generateWhereClause(this.tempTable, columns, paras));
    stmt1.addWhere(generateTempTableWhereClause(true));
    stmt2.addFrom(this.tempTable);
    showAllColumns(this.tempTable, stmt2);
    stmt2.addWhere(generateWhereClause(this.tempTable, columns, paras));
    stmt2.addWhere(generateTempTableWhereClause(false));

    // Equates the original and temp rows on every column, ANDed together from left to right.
    SQLExpression e = null;
    for (final String column : this.columnList) {
      final SQLExpression se = new SQLExpressionBinary(SQLExpressionBinary.EQUAL,
          this.oriTable.getColumn(column), this.tempTable.getColumn(column));
      if (e == null) {
        e = se;
      } else {
        e = new SQLExpressionBinary(SQLExpressionBinary.AND, e, se);
      }
    }
    stmt2.addWhere(e);

    // stmt2 is used only inside this NOT EXISTS and is not part of the union.
    stmt.addWhere(new SQLExpressionUnary(SQLExpressionUnary.NOT, new SQLExpressionExists(stmt2)));
    final SelectStatementUnion union = new SelectStatementUnion();
    union.addSubQuery(stmt);
    union.addSubQuery(stmt1);
    return union;
  }

  /**
   * Both sides of the equality query read the merged view for one graph through the same
   * graphPara, so a single bound value filters both t1 and t2. graphPara is registered first,
   * which is why the query methods bind the graph id at index 0.
   */
  private SelectStatement generateEqualityExtractionStatementWithTemp() {
    final SQLExpressionConstant graphPara = new SQLExpressionConstant(0L);
    final SQLExpressionConstant versionPara = new SQLExpressionConstant(0L);

    final TableSubQuery t1 = new TableSubQuery(
        "t1",
        this.generateSelectStatementWithTemp(new String[] { "graphid" },
            new SQLExpressionConstant[] { graphPara }));
    final TableSubQuery t2 = new TableSubQuery(
        "t2",
        this.generateSelectStatementWithTemp(new String[] { "graphid" },
            new SQLExpressionConstant[] { graphPara }));
    final SelectStatement stmt = generateEqualityExtractionStatement(t1, t2);
    stmt.registerParameter(graphPara);
    stmt.registerParameter(versionPara);
    return stmt;
  }

  /**
   * Same construction as the equality query, passed to the parent's sub-relation builder.
   */
  private SelectStatement generateSubRelationExtractionStatementWithTemp() {
    final SQLExpressionConstant graphPara = new SQLExpressionConstant(0L);
    final SQLExpressionConstant versionPara = new SQLExpressionConstant(0L);

    final TableSubQuery t1 = new TableSubQuery(
        "t1",
        this.generateSelectStatementWithTemp(new String[] { "graphid" },
            new SQLExpressionConstant[] { graphPara }));
    final TableSubQuery t2 = new TableSubQuery(
        "t2",
        this.generateSelectStatementWithTemp(new String[] { "graphid" },
            new SQLExpressionConstant[] { graphPara }));
    final SelectStatement stmt = generateSubRelationExtractionStatement(t1, t2);
    stmt.registerParameter(graphPara);
    stmt.registerParameter(versionPara);
    return stmt;
  }

  /**
   * Removes temp rows tagged added (0) that equal, on every column, a row already current in the
   * original table, so commit does not copy those duplicates again. The SQL is generated and run
   * once through a plain Statement rather than a prepared one.
   */
  @Override
  void clearDuplicateFromTempTable() throws SQLException {
    if (!this.hasTempTable) {
      return;
    }
    final Statement stmt = this.conn.createStatement();
    final DeleteStatement deleteStmt = new DeleteStatement(this.tempTable);
    deleteStmt.addWhere(new SQLExpressionBinary(SQLExpressionBinary.EQUAL,
        this.tempTable.getColumn("temptag"), new SQLExpressionConstant(0)));
    final SelectStatementBasic existStmt = new SelectStatementBasic();
    showAllColumns(this.oriTable, existStmt);
    existStmt.addFrom(this.oriTable);
    existStmt.addWhere(generateVersionWhereClause(this.oriTable, null, true));
    String column = null;
    for (int i = 0; i < this.columnList.size(); ++i) {
      column = this.columnList.get(i);
      existStmt.addWhere(new SQLExpressionBinary(SQLExpressionBinary.EQUAL,
          this.tempTable.getColumn(column), this.oriTable.getColumn(column)));
    }
    deleteStmt.addWhere(new SQLExpressionExists(existStmt));
    stmt.execute(deleteStmt.getSQL());
    stmt.close();
  }

  /**
   * Does nothing without a temp table. With reasoning, the added rows (temptag 0) are first copied
   * into the original table as open rows stamped with the system time. Then each open original row
   * that has a removal marker gets hend set to the system time. Without reasoning, inserts already
   * went straight to the original table, so clearDuplicate then trims open rows that share a
   * primary key. The temp table itself is not emptied here.
   */
  @Override
  void commit() throws SQLException {
    if (!this.hasTempTable) {
      return;
    }
    if (Config.withReasoning()) {
      final Statement executeStmt = this.conn.createStatement();
      final SelectStatementBasic stmt = new SelectStatementBasic();
      stmt.addFrom(this.tempTable);
      stmt.addWhere(new SQLExpressionBinary(SQLExpressionBinary.EQUAL,
          this.tempTable.getColumn("temptag"), new SQLExpressionConstant(0)));
      // The timestamp is embedded as a constant and hend as NULL, following the hstart, hend,
      // columns order that insertTuple also uses for the original table.
      stmt.addResult(new SQLExpressionConstant(this.dao.getSystemTime()), "hstart");
      stmt.addResult(new SQLExpressionNull(1), "hend");
      for (int i = 0; i < this.columnList.size(); ++i) {
        stmt.addResult(this.tempTable.getColumn(this.columnList.get(i)));
      }

      final InsertStatementSubQuery stmtInsertForCommit = new InsertStatementSubQuery(this.oriTable, stmt);
      executeStmt.execute(stmtInsertForCommit.getSQL());
      executeStmt.close();
    }

    // getSystemTime is called again here, so the hend stamp can differ from the hstart given to
    // the rows inserted just above.
    this.stmtUpdateForCommit.setValue(0, this.dao.getSystemTime());
    this.stmtUpdateForCommit.executeUpdate();

    if (!Config.withReasoning()) {
      clearDuplicate();
    }

  }

  /**
   * Among open original rows (hend NULL), keeps per primary-key group only the rows whose hstart
   * equals the value that aggregate 302 gives for that group, and deletes the rest. For example,
   * open rows (k, hstart 10) and (k, hstart 20) give one inner row (k, m), where m is the
   * aggregate of 10 and 20, and whichever of the two rows does not match m is removed.
   */
  private void clearDuplicate() throws SQLException {
    final Statement stmt = this.conn.createStatement();
    final SelectStatementBasic selectStmt = new SelectStatementBasic();
    int size = this.primaryKeys.length;
    for (int i = 0; i < size; ++i) {
      selectStmt.addResult(this.oriTable.getColumn(this.primaryKeys[i]));
    }
    selectStmt.addResult(new SQLExpressionAggregate(302,
        this.oriTable.getColumn("hstart")), "hstart");
    selectStmt.addFrom(this.oriTable);
    selectStmt.addWhere(new SQLExpressionUnary(SQLExpressionUnary.IS_NULL, this.oriTable.getColumn("hend")));
    for (int i = 0; i < size; ++i) {
      // A key named hstart is left out of GROUP BY, because hstart is the aggregated value.
      if (!this.primaryKeys[i].equals("hstart")) {
        selectStmt.addGroupBy(this.oriTable.getColumn(this.primaryKeys[i]));
      }
    }
    // The IN list compares every key column plus hstart against the inner select's result columns,
    // in that same order.
    final Column[] operands = new Column[size + 1];
    for (int i = 0; i < size; ++i) {
      operands[i] = this.oriTable.getColumn(this.primaryKeys[i]);
    }
    operands[size] = this.oriTable.getColumn("hstart");
    final SQLExpressionIn inStmt = new SQLExpressionIn(operands, selectStmt);
    final DeleteStatement deleteStmt = new DeleteStatement(this.oriTable);

    // The outer hend IS NULL keeps closed history rows out of the delete, since the inner select
    // lists only open ones.
    deleteStmt.addWhere(new SQLExpressionBinary(
        SQLExpressionBinary.AND,
        new SQLExpressionUnary(SQLExpressionUnary.IS_NULL, this.oriTable.getColumn("hend")),
        new SQLExpressionUnary(SQLExpressionUnary.NOT, inStmt)));

    stmt.execute(deleteStmt.getSQL());
    stmt.close();
  }

  /**
   * Deletes every temp-table row through stmtDeleteAllInTempTable; without a temp table it does
   * nothing.
   */
  @Override
  void rollback() throws SQLException {
    if (this.hasTempTable) {
      this.stmtDeleteAllInTempTable.executeUpdate();
    }
  }

  /**
   * Runs the same delete as rollback.
   */
  @Override
  void clearTempTable() throws SQLException {
    if (this.hasTempTable) {
      this.stmtDeleteAllInTempTable.executeUpdate();
    }
  }

}
