/*
 * Exposes a database table for querying only. The constructor, addColumn and setPrimaryKey define
 * the schema. prepareStatement(conn) then builds and prepares the select statements that suit the
 * declared columns, and each query method binds its arguments into its own prepared statement and
 * runs it. When hasTempTable is set, the stored table carries hstart/hend columns and a parallel
 * temp_ table definition, and lookups take a version timestamp; without it, lookups are plain
 * column matches with no version. Schema setup must finish before prepareStatement, which must run
 * before any query method.
 */
package com.ibm.iodt.sor.db;

import com.ibm.iodt.sor.db.sql.AbstractTableSingle;
import com.ibm.iodt.sor.db.sql.Column;
import com.ibm.iodt.sor.db.sql.Datatype;
import com.ibm.iodt.sor.db.sql.DatatypeFactory;
import com.ibm.iodt.sor.db.sql.SQLExpression;
import com.ibm.iodt.sor.db.sql.SQLExpressionAggregate;
import com.ibm.iodt.sor.db.sql.SQLExpressionBinary;
import com.ibm.iodt.sor.db.sql.SQLExpressionConstant;
import com.ibm.iodt.sor.db.sql.SQLExpressionIn;
import com.ibm.iodt.sor.db.sql.SelectStatementBasic;
import com.ibm.iodt.sor.db.sql.Table;
import com.ibm.iodt.sor.db.sql.TableRenamed;
import com.ibm.iodt.sor.db.sql.TableSubQuery;
import com.ibm.iodt.sor.element.Graph;
import com.ibm.iodt.sor.element.Version;
import com.ibm.iodt.sor.utils.SORException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/*
Read-only table: it can be queried, but all modifying operations do nothing.
*/
class ReadOnlyTransactionTable extends AbstractTransactionTable {

	/**
	 * With versioning on, the stored table gets a non-nullable hstart and a nullable hend BIGINT,
	 * and a temp_<name> table is defined with a non-nullable SMALLINT temptag; user columns are
	 * added to both later by addColumn.
	 */
	ReadOnlyTransactionTable(String tableName, boolean hasTempTable) {
		this.tableName = tableName;
		oriTable = new Table(tableName);
		tempTable = null;
		this.hasTempTable = hasTempTable;
		if (this.hasTempTable) {
			oriTable.addColumn("hstart", DatatypeFactory.createBigInt(), false);
			oriTable.addColumn("hend", DatatypeFactory.createBigInt(), true);
			tempTable = new Table("temp_" + tableName);
			tempTable.addColumn("temptag", DatatypeFactory.createSmallInt(), false);
		}
		// Clears the inherited column registries so only columns added on this instance count;
		// prepareStatement's column checks and queryByAllWithVersion's arity check rely on them.
		columnSet.clear();
		columnList.clear();
	}

	/**
	 * Keeps both table definitions in step and records the column in insertion order; that order
	 * in columnList fixes the parameter positions used by queryByAllWithVersion.
	 */
	void addColumn(String columnName, Datatype datatype, boolean nullable) {
		oriTable.addColumn(columnName, datatype, nullable);
		if (hasTempTable) {
			tempTable.addColumn(columnName, datatype, nullable);
		}
		columnSet.add(columnName);
		columnList.add(columnName);
		columnTypeMap.put(columnName, datatype);
	}

	/**
	 * primaryKeys keeps only the caller's columns, which is what the key lookup statement matches
	 * on, while the stored tables get one extra key column: for {"id","graphid"} the stored key is
	 * {id, graphid, hstart} and the temp key is {id, graphid, temptag}, so rows differing only in
	 * hstart can coexist.
	 */
	void setPrimaryKey(String...columns) {
		primaryKeys = columns;
		if (hasTempTable) {
			String[] oriCols = new String[columns.length+1];
			String[] tempCols = new String[columns.length+1];
			for (int i=0;i<columns.length;i++) {
				oriCols[i] = columns[i];
				tempCols[i] = columns[i];
			}
			oriCols[columns.length] = "hstart";
			oriTable.setPrimaryKey(oriCols);
			tempCols[columns.length] = "temptag";
			tempTable.setPrimaryKey(tempCols);
		} else {
			oriTable.setPrimaryKey(columns);
		}
	}

	/**
	 * Uses the table's own name as the alias.
	 */
	public AbstractTableSingle getTable(Graph[] graph, Version version) {
		return getTable(tableName, graph, version);
	}

	/**
	 * Without versioning the result is the stored table under a new name. With it, the result is a
	 * named subquery selecting every column, limited to rows whose graphid matches one of the
	 * given graphs and to the version filter: the given version's timestamp as a constant, or, for
	 * a null version, the filter generateVersionWhereClause builds for the no-version case.
	 */
	public AbstractTableSingle getTable(String newTableName, Graph[] graph, Version version) {
		if (!hasTempTable) {
			return new TableRenamed(newTableName, oriTable);
		} else {
			Long ver = null;
			if (version!=null) ver = version.getTimestamp();
			SelectStatementBasic stmt = new SelectStatementBasic();
			stmt.addFrom(oriTable);
			showAllColumns(oriTable, stmt);
			SQLExpression whereClause = null;
			// Builds graphid = g0 OR graphid = g1 OR ... from left to right; for graphs with IDs 4
			// and 7 this gives (graphid = 4) OR (graphid = 7).
			for (int i=0;i<graph.length;i++) {
				SQLExpression exp = generateWhereClause(oriTable, new String[] {"graphid"},
						new SQLExpressionConstant[] {
					new SQLExpressionConstant(graph[i].getID())
				});
				if (whereClause==null) {
					whereClause = exp;
				} else {
					whereClause = new SQLExpressionBinary(SQLExpressionBinary.OR, whereClause, exp);
				}
			}
			stmt.addWhere(whereClause);
			if (ver==null) {
				stmt.addWhere(generateVersionWhereClause(oriTable, null, true));
			} else {
				stmt.addWhere(generateVersionWhereClause(oriTable, new SQLExpressionConstant(ver.longValue()), false));
			}
			return new TableSubQuery(newTableName, stmt);
		}
	}

	/**
	 * Leaves null each statement field whose columns or mode do not apply, so a query method whose
	 * statement was not built here cannot be used on this table. The connection is stored first so
	 * later ad hoc queries can use it.
	 */
	void prepareStatement(Connection conn) throws SQLException {
		this.conn = conn;
		stmtSelectByIDWithoutVersion = null;
		stmtSelectByIDAndGraphWithVersion = null;
		stmtSelectByIDAndGraphWithoutVersion = null;
		stmtSelectByPropertyIDAndTargetIDWithoutVersion = null;
		stmtSelectByPropertyIDAndCardinalityWithoutVersion = null;
		stmtSelectByTargetIDWithoutVersion = null;
		stmtSelectByHashcodeWithoutVersion = null;
		stmtSelectByHashcodeAndDatatypeIDWithoutVersion = null;
		stmtSelectByHashcodeAndLangWithoutVersion = null;
		stmtSelectByKeyWithVersion = null;
		stmtSelectByAllWithVersion = null;
		stmtSelectByMemberIDWithoutVersion = null;
		stmtSelectByTargetIDWithoutVersion = null;
		stmtSelectByGraphIDWithVersion = null;
		stmtSelectAllWithoutVersion = null;
		// Unversioned tables get direct column-match lookups; versioned tables get pairs instead,
		// one statement for a given version and one for the no-version case, built with the
		// boolean flag set to false and true respectively.
		if (columnSet.contains("id") && !hasTempTable) {
			stmtSelectByIDWithoutVersion = generateSelectStatementWithoutVersion(
					new String[] {"id"});
			stmtSelectByIDWithoutVersion.prepareStatement(conn);
		}
		if (columnSet.contains("id") && columnSet.contains("graphid") && hasTempTable) {
			stmtSelectByIDAndGraphWithVersion = generateSelectStatementWithVersion(
					new String[] {"id", "graphid"}, false);
			stmtSelectByIDAndGraphWithVersion.prepareStatement(conn);
			stmtSelectByIDAndGraphWithoutVersion = generateSelectStatementWithVersion(
					new String[] {"id", "graphid"}, true);
			stmtSelectByIDAndGraphWithoutVersion.prepareStatement(conn);
		}
		if (columnSet.contains("propertyid") && columnSet.contains("targetid")
				&& !hasTempTable) {
			stmtSelectByPropertyIDAndTargetIDWithoutVersion = generateSelectStatementWithoutVersion(
					new String[] {"propertyid", "targetid"});
			stmtSelectByPropertyIDAndTargetIDWithoutVersion.prepareStatement(conn);
		}
		if (columnSet.contains("propertyid") && columnSet.contains("cardinality")
				&& !hasTempTable) {
			stmtSelectByPropertyIDAndCardinalityWithoutVersion = generateSelectStatementWithoutVersion(
					new String[] {"propertyid", "cardinality"});
			stmtSelectByPropertyIDAndCardinalityWithoutVersion.prepareStatement(conn);
		}
		if (columnSet.contains("targetid") && !hasTempTable) {
			stmtSelectByTargetIDWithoutVersion = generateSelectStatementWithoutVersion(
					new String[] {"targetid"});
			stmtSelectByTargetIDWithoutVersion.prepareStatement(conn);
		}
		if (columnSet.contains("hashcode") && !hasTempTable) {
			stmtSelectByHashcodeWithoutVersion = generateSelectStatementWithoutVersion(
					new String[] {"hashcode"});
			stmtSelectByHashcodeWithoutVersion.prepareStatement(conn);
		}
		if (columnSet.contains("hashcode") && columnSet.contains("datatypeid") && !hasTempTable) {
			stmtSelectByHashcodeAndDatatypeIDWithoutVersion = generateSelectStatementWithoutVersion(
					new String[] {"hashcode", "datatypeid"});
			stmtSelectByHashcodeAndDatatypeIDWithoutVersion.prepareStatement(conn);
		}
		if (columnSet.contains("hashcode") && columnSet.contains("lang") && !hasTempTable) {
			stmtSelectByHashcodeAndLangWithoutVersion = generateSelectStatementWithoutVersion(
					new String[] {"hashcode", "lang"});
			stmtSelectByHashcodeAndLangWithoutVersion.prepareStatement(conn);
		}
		// Lookup by the caller's primary key, without the hstart column that setPrimaryKey adds to
		// the stored key; only the with-version form is built.
		if (hasTempTable) {
			stmtSelectByKeyWithVersion = generateSelectStatementWithVersion(primaryKeys, false);
			stmtSelectByKeyWithVersion.prepareStatement(conn);
		}
		// Matches on every declared column in columnList order; queryByAllWithVersion picks
		// between the two forms depending on whether a version is given.
		if (hasTempTable) {
			String[] allCols = columnList.toArray(new String[columnList.size()]);
			stmtSelectByAllWithVersion = generateSelectStatementWithVersion(allCols, false);
			stmtSelectByAllWithVersion.prepareStatement(conn);
			stmtSelectByAllWithoutVersion = generateSelectStatementWithVersion(allCols, true);
			stmtSelectByAllWithoutVersion.prepareStatement(conn);
		}
		if (columnSet.contains("memberid") && !hasTempTable) {
			stmtSelectByMemberIDWithoutVersion = generateSelectStatementWithoutVersion(
					new String[] {"memberid"});
			stmtSelectByMemberIDWithoutVersion.prepareStatement(conn);
		}
		if (columnSet.contains("graphid") && hasTempTable) {
			stmtSelectByGraphIDWithVersion = generateSelectStatementWithVersion(
					new String[] {"graphid"}, false);
			stmtSelectByGraphIDWithVersion.prepareStatement(conn);
			stmtSelectByGraphIDWithoutVersion = generateSelectStatementWithVersion(
					new String[] {"graphid"}, true);
			stmtSelectByGraphIDWithoutVersion.prepareStatement(conn);
		}
		// An empty filter list, so this statement selects every row of the unversioned table.
		if (!hasTempTable) {
			stmtSelectAllWithoutVersion = generateSelectStatementWithoutVersion(new String[0]);
			stmtSelectAllWithoutVersion.prepareStatement(conn);
		}
		// The sub-relation and equality extraction statements are built whenever subid and superid
		// exist, regardless of versioning.
		if (columnSet.contains("subid") && columnSet.contains("superid")) {
			stmtSelectPureSubRelationWithVersion = generateSubRelationExtractionStatementWithVersion(false);
			stmtSelectPureSubRelationWithVersion.prepareStatement(conn);
			stmtSelectPureSubRelationWithoutVersion = generateSubRelationExtractionStatementWithVersion(true);
			stmtSelectPureSubRelationWithoutVersion.prepareStatement(conn);
			stmtSelectEqualityWithVersion = generateEqualityExtractionStatementWithVersion(false);
			stmtSelectEqualityWithVersion.prepareStatement(conn);
			stmtSelectEqualityWithoutVersion = generateEqualityExtractionStatementWithVersion(true);
			stmtSelectEqualityWithoutVersion.prepareStatement(conn);
		}
	}

	/**
	 * Only usable on unversioned tables, since the statement is built only when hasTempTable is
	 * false.
	 */
	ResultSet queryByAllWithoutVersion() throws SQLException {
		return stmtSelectAllWithoutVersion.executeQuery();
	}

	/**
	 * pairs must cover the declared columns: a count other than columnList.size() throws a bare
	 * SQLException. Values are found by column name and bound in columnList order, so with columns
	 * [id, graphid, name] they fill parameters 0 to 2 and the version fills parameter 3, whatever
	 * order pairs arrive in.
	 */
	ResultSet queryByAllWithVersion(ParameterPair[] pairs, Long version) throws SQLException {
		HashMap<String,ParameterPair> hashMap = new HashMap<String,ParameterPair>();
		if (pairs.length!=columnList.size()) {
			throw new SQLException();
		}
		for (int i=0;i<pairs.length;i++) {
			hashMap.put(pairs[i].columnName, pairs[i]);
		}
		// With no version, the no-version statement is used and its trailing version parameter is
		// still bound, to -1.
		if (version==null) {
			for (int i=0;i<columnList.size();i++) {
				setValue(stmtSelectByAllWithoutVersion, i, hashMap.get(columnList.get(i)));
			}
			stmtSelectByAllWithoutVersion.setValue(columnList.size(), -1);
			return stmtSelectByAllWithoutVersion.executeQuery();
		} else {
			for (int i=0;i<columnList.size();i++) {
				setValue(stmtSelectByAllWithVersion, i, hashMap.get(columnList.get(i)));
			}
			stmtSelectByAllWithVersion.setValue(columnList.size(), version.longValue());
			return stmtSelectByAllWithVersion.executeQuery();
		}
	}

	ResultSet queryByMemberIDWithoutVersion(long memberID) throws SQLException {
		stmtSelectByMemberIDWithoutVersion.setValue(0, memberID);
		return stmtSelectByMemberIDWithoutVersion.executeQuery();
	}

	/**
	 * Parameter 0 is the hashcode and 1 the language tag; built only for unversioned tables with
	 * hashcode and lang columns.
	 */
	ResultSet queryByHashcodeAndLangtagWithoutVersion(int hashcode, String lang) throws SQLException {
		stmtSelectByHashcodeAndLangWithoutVersion.setValue(0, hashcode);
		stmtSelectByHashcodeAndLangWithoutVersion.setValue(1, lang);
		return stmtSelectByHashcodeAndLangWithoutVersion.executeQuery();
	}

	/**
	 * datatypeid is bound as a long in parameter 1, after the hashcode.
	 */
	ResultSet queryByHashcodeAndDatatypeIDWithoutVersion(int hashcode, long datatypeid) throws SQLException {
		stmtSelectByHashcodeAndDatatypeIDWithoutVersion.setValue(0, hashcode);
		stmtSelectByHashcodeAndDatatypeIDWithoutVersion.setValue(1, datatypeid);
		return stmtSelectByHashcodeAndDatatypeIDWithoutVersion.executeQuery();
	}

	ResultSet queryByHashcodeWithoutVersion(int hashcode) throws SQLException {
		stmtSelectByHashcodeWithoutVersion.setValue(0, hashcode);
		return stmtSelectByHashcodeWithoutVersion.executeQuery();
	}

	/**
	 * Built only for unversioned tables with an id column.
	 */
	ResultSet queryByIDWithoutVersion(long id) throws SQLException {
		stmtSelectByIDWithoutVersion.setValue(0, id);
		return stmtSelectByIDWithoutVersion.executeQuery();
	}

	/**
	 * The version placeholder is parameter 2 in both statements; a null version picks the
	 * no-version statement and binds -1 there.
	 */
	ResultSet queryByIDAndGraphWithVersion(long id, long graphid, Long version) throws SQLException {
		if (version==null) {
			stmtSelectByIDAndGraphWithoutVersion.setValue(0, id);
			stmtSelectByIDAndGraphWithoutVersion.setValue(1, graphid);
			stmtSelectByIDAndGraphWithoutVersion.setValue(2, -1);
			return stmtSelectByIDAndGraphWithoutVersion.executeQuery();
		} else {
			stmtSelectByIDAndGraphWithVersion.setValue(0, id);
			stmtSelectByIDAndGraphWithVersion.setValue(1, graphid);
			stmtSelectByIDAndGraphWithVersion.setValue(2, version.longValue());
			return stmtSelectByIDAndGraphWithVersion.executeQuery();
		}
	}

	/**
	 * graphid is parameter 0 and the version parameter 1 in both forms; a null version picks the
	 * no-version statement with -1.
	 */
	ResultSet queryByEqualityWithVersion(long graphid, Long version) throws SQLException {
		if (version==null) {
			stmtSelectEqualityWithoutVersion.setValue(0, graphid);
			stmtSelectEqualityWithoutVersion.setValue(1, -1);
			return stmtSelectEqualityWithoutVersion.executeQuery();
		} else {
			stmtSelectEqualityWithVersion.setValue(0, graphid);
			stmtSelectEqualityWithVersion.setValue(1, version.longValue());
			return stmtSelectEqualityWithVersion.executeQuery();
		}
	}

	/**
	 * Same binding as queryByEqualityWithVersion, on the sub-relation extraction statements.
	 */
	ResultSet queryByRelationWithVersion(long graphid, Long version) throws SQLException {
		if (version==null) {
			stmtSelectPureSubRelationWithoutVersion.setValue(0, graphid);
			stmtSelectPureSubRelationWithoutVersion.setValue(1, -1);
			return stmtSelectPureSubRelationWithoutVersion.executeQuery();
		} else {
			stmtSelectPureSubRelationWithVersion.setValue(0, graphid);
			stmtSelectPureSubRelationWithVersion.setValue(1, version.longValue());
			return stmtSelectPureSubRelationWithVersion.executeQuery();
		}
	}

	ResultSet queryByPropertyAndTargetIDWithoutVersion(long propertyid, long targetid) throws SQLException {
		stmtSelectByPropertyIDAndTargetIDWithoutVersion.setValue(0, propertyid);
		stmtSelectByPropertyIDAndTargetIDWithoutVersion.setValue(1, targetid);
		return stmtSelectByPropertyIDAndTargetIDWithoutVersion.executeQuery();
	}

	/**
	 * cardinality goes into parameter 1 as an int, after the property ID.
	 */
	ResultSet queryByPropetyAndCardinalityWithoutVersion(long propertyid, int cardinality) throws SQLException {
		stmtSelectByPropertyIDAndCardinalityWithoutVersion.setValue(0, propertyid);
		stmtSelectByPropertyIDAndCardinalityWithoutVersion.setValue(1, cardinality);
		return stmtSelectByPropertyIDAndCardinalityWithoutVersion.executeQuery();
	}

	ResultSet queryByTargetIDWithoutVersion(long targetid) throws SQLException {
		stmtSelectByTargetIDWithoutVersion.setValue(0, targetid);
		return stmtSelectByTargetIDWithoutVersion.executeQuery();
	}

	/**
	 * Versioned tables only; a null version is handled as in the other version lookups.
	 */
	ResultSet queryByGraphWithVersion(long graphid, Long version) throws SQLException {
		if (version==null) {
			stmtSelectByGraphIDWithoutVersion.setValue(0, graphid);
			stmtSelectByGraphIDWithoutVersion.setValue(1, -1);
			return stmtSelectByGraphIDWithoutVersion.executeQuery();
		} else {
			stmtSelectByGraphIDWithVersion.setValue(0, graphid);
			stmtSelectByGraphIDWithVersion.setValue(1, version.longValue());
			return stmtSelectByGraphIDWithVersion.executeQuery();
		}
	}

	/**
	 * Finds an id whose rows cover the given member IDs. Only unversioned tables with id and
	 * memberid columns qualify, and prepareStatement must already have stored a connection;
	 * otherwise a bare SQLException is thrown. An empty list returns null without querying.
	 */
	Long queryByAllMembersWithoutVersion(ArrayList<Long> memberIDList) throws SQLException {
		if (hasTempTable || !columnSet.contains("id") || !columnSet.contains("memberid") || conn==null) throw new SQLException();
		if (memberIDList.size()==0) return null;
		Statement stmt = conn.createStatement();
		try {
		SelectStatementBasic s = new SelectStatementBasic();
		s.addFrom(oriTable);
		s.addResult(oriTable.getColumn("id"));
		Iterator<Long> iter = memberIDList.iterator();
		// The first member becomes a plain memberid = m0 filter; each further member adds id IN
		// (select id from trN where memberid = mN), each over its own alias tr1, tr2, ..., so for
		// members [5, 8, 9] the candidates are ids that have rows for 5, 8 and 9.
		Long memberid = iter.next();
		s.addWhere(new SQLExpressionBinary(SQLExpressionBinary.EQUAL,
				oriTable.getColumn("memberid"), new SQLExpressionConstant(memberid.longValue())));
		int i = 1;
		while (iter.hasNext()) {
			memberid = iter.next();
			TableRenamed tr = new TableRenamed("tr"+i, oriTable);
			SelectStatementBasic s2 = new SelectStatementBasic();
			s2.addFrom(tr);
			s2.addResult(tr.getColumn("id"));
			s2.addWhere(new SQLExpressionBinary(SQLExpressionBinary.EQUAL,
					tr.getColumn("memberid"), new SQLExpressionConstant(memberid.longValue())));
			s.addWhere(new SQLExpressionIn(new Column[] {oriTable.getColumn("id")}, s2));
			i++;
		}
		// Candidates are collected and the result set closed before the second query reuses the
		// same Statement.
		ArrayList<Long> result = new ArrayList<Long>();
		ResultSet rs = stmt.executeQuery(s.getSQL());
		while (rs.next()) {
			result.add(rs.getLong(1));
		}
		rs.close();
		// aggregate memberid for each candidate id and compare with the number of requested members
		s = new SelectStatementBasic();
		s.addFrom(oriTable);
		s.addResult(new SQLExpressionAggregate(301,
				oriTable.getColumn("memberid")), "v");
		// The id constant is one mutable object inside the query tree, so setting it and
		// regenerating the SQL yields a fresh query per candidate without rebuilding the
		// statement.
		SQLExpressionConstant para = new SQLExpressionConstant(0L);
		s.addWhere(new SQLExpressionBinary(SQLExpressionBinary.EQUAL,
				oriTable.getColumn("id"), para));
		for (Long id: result) {
			para.setValue(id.longValue());
			rs = stmt.executeQuery(s.getSQL());
			rs.next();
			int count = rs.getInt(1);
			rs.close();
			// The first candidate whose aggregate over memberid equals the number of requested
			// members is returned; with three requested members, a candidate whose value is 4 is
			// skipped. Candidates are tried in the order the first query returned them.
			if (count==memberIDList.size()) {
				stmt.close();
				return id;
			}
		}
		stmt.close();
		// No candidate matched.
		return null;
		} finally {
			stmt.close();
		}
	}

	/**
	 * Reports zero deleted rows.
	 */
	int deleteTupleByID(long id, long graphid) throws SQLException, SORException {
		return 0;
	}

	void deleteTupleByIndividualID1(long individualID1, long graphid)
			throws SQLException, SORException {
	}

	void deleteTupleByIndividualID2(long individualID2, long graphid)
			throws SQLException, SORException {
	}

	void deleteTupleBySubjectID(long subjectID, long graphid)
			throws SQLException, SORException {
	}

	void deleteTupleByObjectID(long objectID, long graphid)
			throws SQLException, SORException {
	}

	/**
	 * false tells the caller that no row was stored.
	 */
	boolean insertTuple(ParameterPair... pairs) throws SQLException {
		return false;
	}

	void deleteVersion(String versionName) throws SQLException {
	}

	/**
	 * commit and rollback have nothing to finish or undo, so both return at once.
	 */
	void commit() throws SQLException {
	}

	void rollback() throws SQLException {
	}

	void clearTempTable() throws SQLException {
	}

	void clearDuplicateFromTempTable() throws SQLException {
	}

	/**
	 * Reports zero deleted rows.
	 */
	int deleteTupleByAll(ParameterPair[] pairs) throws SORException, SQLException {
		return 0;
	}
}
