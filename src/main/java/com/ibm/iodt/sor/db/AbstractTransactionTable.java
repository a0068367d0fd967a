/*
 * Base for a store table that holds an original table, a temp table, a column layout and statement
 * fields for subclasses, which also implement the abstract query, insert, delete, commit and
 * rollback methods. The concrete helpers build SQL statement trees over oriTable: equality filters
 * on named columns, a version filter over the hstart and hend columns, an UPDATE that closes open
 * rows by setting hend, and two self-join extractions that compare each sub/super row with its
 * reverse. Each builder creates constants typed by getColumnConstant and registers them as
 * parameters in a fixed order: column constants first, then the version or time value.
 */
package com.ibm.iodt.sor.db;

import com.ibm.iodt.sor.db.sql.AbstractStatement;
import com.ibm.iodt.sor.db.sql.AbstractTableSingle;
import com.ibm.iodt.sor.db.sql.Datatype;
import com.ibm.iodt.sor.db.sql.DatatypeBigInt;
import com.ibm.iodt.sor.db.sql.DatatypeChar;
import com.ibm.iodt.sor.db.sql.DatatypeDouble;
import com.ibm.iodt.sor.db.sql.DatatypeFloat;
import com.ibm.iodt.sor.db.sql.DatatypeInt;
import com.ibm.iodt.sor.db.sql.DatatypeSmallInt;
import com.ibm.iodt.sor.db.sql.DatatypeVarChar;
import com.ibm.iodt.sor.db.sql.SQLExpression;
import com.ibm.iodt.sor.db.sql.SQLExpressionBinary;
import com.ibm.iodt.sor.db.sql.SQLExpressionConstant;
import com.ibm.iodt.sor.db.sql.SQLExpressionExists;
import com.ibm.iodt.sor.db.sql.SQLExpressionUnary;
import com.ibm.iodt.sor.db.sql.SelectStatement;
import com.ibm.iodt.sor.db.sql.SelectStatementBasic;
import com.ibm.iodt.sor.db.sql.Table;
import com.ibm.iodt.sor.db.sql.TableSubQuery;
import com.ibm.iodt.sor.db.sql.UpdateStatement;
import com.ibm.iodt.sor.element.Graph;
import com.ibm.iodt.sor.element.Version;
import com.ibm.iodt.sor.utils.SORException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public abstract class AbstractTransactionTable {
	public static final short TEMP_ADDED = 0;
	public static final short TEMP_REMOVED = 1;
	
	protected String tableName;
	
	/**
	 * oriTable is the table every builder here selects from or updates; tempTable is only exposed
	 * through getTempTable in this class.
	 */
	protected Table oriTable;
	protected Table tempTable;
	
	protected String[] primaryKeys;
	
	/**
	 * columnList fixes the order of the result columns that showAllColumns emits. columnTypeMap
	 * gives each column's Datatype, which getColumnConstant uses to choose a constant of matching
	 * Java type.
	 */
	protected HashSet<String> columnSet = new HashSet<String>();
	protected ArrayList<String> columnList = new ArrayList<String>();
	protected HashMap<String, Datatype> columnTypeMap = new HashMap<String, Datatype>();
	
	protected Connection conn;
	protected boolean hasTempTable;
	
	/**
	 * These statement fields are not assigned anywhere in this class. They fall into a
	 * WithoutVersion group and a WithVersion group, matching the two builder families below.
	 */
	protected SelectStatement stmtSelectByIDWithoutVersion;
	protected SelectStatement stmtSelectByPropertyIDAndTargetIDWithoutVersion;
	protected SelectStatement stmtSelectByPropertyIDAndCardinalityWithoutVersion;
	protected SelectStatement stmtSelectByTargetIDWithoutVersion;
	protected SelectStatement stmtSelectByHashcodeWithoutVersion;
	protected SelectStatement stmtSelectByHashcodeAndDatatypeIDWithoutVersion;
	protected SelectStatement stmtSelectByHashcodeAndLangWithoutVersion;
	protected SelectStatement stmtSelectByMemberIDWithoutVersion;
	protected SelectStatement stmtSelectAllWithoutVersion;
	protected SelectStatement stmtSelectByIDAndGraphWithoutVersion;
	protected SelectStatement stmtSelectByGraphIDWithoutVersion;
	protected SelectStatement stmtSelectByAllWithoutVersion;
	protected SelectStatement stmtSelectPureSubRelationWithoutVersion;
	protected SelectStatement stmtSelectEqualityWithoutVersion;
	
	protected SelectStatement stmtSelectByIDAndGraphWithVersion;
	protected SelectStatement stmtSelectByKeyWithVersion;
	protected SelectStatement stmtSelectByGraphIDWithVersion;
	protected SelectStatement stmtSelectByAllWithVersion;
	protected SelectStatement stmtSelectPureSubRelationWithVersion;
	protected SelectStatement stmtSelectEqualityWithVersion;
	
	abstract void setPrimaryKey(String ... keys);
	abstract void addColumn(String columnName, Datatype dataType, boolean nullable);
	
	/**
	 * Adds every column of t to the select list in columnList order, so all builders return rows
	 * with the same column layout.
	 */
	protected void showAllColumns(AbstractTableSingle t, SelectStatementBasic expression) {
		for (int i = 0; i < this.columnList.size(); i++) {
			expression.addResult(t.getColumn(columnList.get(i)));
		}
	}
	
	public Table getTable() {
		return oriTable;
	}
	
	public Table getTempTable() {
		return tempTable;
	}
	
	public abstract AbstractTableSingle getTable(Graph[] graphs, Version version);

	public abstract AbstractTableSingle getTable(String alias, Graph[] graphs, Version version);
	
	/**
	 * bind the value of a parameter pair to the statement according to its type
	 * @param stmt
	 * @param index
	 * @param pair
	 * @throws SQLException
	 */
	protected void setValue(AbstractStatement stmt, int index, ParameterPair pair) throws SQLException {
		// pair.type selects the setter: 0 binds a long, 1 a String, 2 an int, 3 a short and 4 a
		// double, while 5 binds SQL NULL. Any other code throws SQLException.
		switch (pair.type) {
		case 0:
			stmt.setValue(index, pair.longVal);
			break;
		case 1:
			stmt.setValue(index, pair.strVal);
			break;
		case 2:
			stmt.setValue(index, pair.intVal);
			break;
		case 3:
			stmt.setValue(index, pair.shortVal);
			break;
		case 4:
			stmt.setValue(index, pair.doubleVal);
			break;
		case 5:
			stmt.setNull(index);
			break;
		default:
			throw new SQLException("Unsupported data type");
		}
	}

	abstract void prepareStatement(Connection conn) throws SQLException;
	
	abstract ResultSet queryByAllWithoutVersion() throws SQLException;
	
	abstract ResultSet queryByAllWithVersion(ParameterPair[] type, Long version) throws SQLException;
	
	abstract ResultSet queryByMemberIDWithoutVersion(long memberID) throws SQLException;

	abstract Long queryByAllMembersWithoutVersion(ArrayList<Long> memberIDs) throws SQLException;
	
	/**
	 * find by literal value and langtag in lex table
	 * @param hashcode
	 * @param langtag
	 * @return
	 * @throws SQLException
	 */
	abstract ResultSet queryByHashcodeAndLangtagWithoutVersion(int hashcode, String langtag) throws SQLException;
	
	/**
	 * find in lex by hashcode and datatype id
	 * @param hashcode
	 * @param datatypeID
	 * @return
	 * @throws SQLException
	 */
	abstract ResultSet queryByHashcodeAndDatatypeIDWithoutVersion(int hashcode, long datatypeID) throws SQLException;
	
	/**
	 * find by hashcode
	 * @param hashcode
	 * @return
	 * @throws SQLException
	 */
	abstract ResultSet queryByHashcodeWithoutVersion(int hashcode) throws SQLException;
	
	abstract ResultSet queryByIDWithoutVersion(long id) throws SQLException;

	abstract ResultSet queryByIDAndGraphWithVersion(long id, long graphID, Long version) throws SQLException;
	
	abstract ResultSet queryByEqualityWithVersion(long id, Long version) throws SQLException;
	
	abstract ResultSet queryByRelationWithVersion(long id, Long version) throws SQLException;
	
	////////////////////////////////////////////////////////////////////
	// Methods to query without version

	/**
	 * select by propertyID and targetID
	 * @param propertyID
	 * @param targetID
	 * @return
	 * @throws SQLException
	 */
	abstract ResultSet queryByPropertyAndTargetIDWithoutVersion(long propertyID, long targetID) throws SQLException;
	
	abstract ResultSet queryByPropetyAndCardinalityWithoutVersion(long propertyID, int cardinality) throws SQLException;
	
	abstract ResultSet queryByTargetIDWithoutVersion(long targetID) throws SQLException;
	
	// Methods to query with version
	
	abstract ResultSet queryByGraphWithVersion(long graphID, Long version) throws SQLException;

	abstract boolean insertTuple(ParameterPair... paras) throws SQLException;

	abstract int deleteTupleByAll(ParameterPair[] type) throws SORException, SQLException;
	
	abstract int deleteTupleByID(long size, long version) throws SQLException, SORException;
	
	/**
	 *  delete the statements which has been removed from db before version id
	 * @param individualID
	 * @param version
	 * @throws SQLException
	 * @throws SORException 
	 */
	abstract void deleteTupleByIndividualID1(long individualID, long version) throws SQLException, SORException;
	
	/**
	 * delete the statements which has been added from db after version id
	 * @param individualID
	 * @param version
	 * @throws SQLException
	 * @throws SORException
	 */
	abstract void deleteTupleByIndividualID2(long individualID, long version) throws SQLException, SORException;

	abstract void deleteTupleByObjectID(long objectID, long version) throws SQLException, SORException;

	abstract void deleteTupleBySubjectID(long i, long version) throws SQLException, SORException;
	
	/**
	 * delete statements by version id
	 * @param version
	 * @throws SQLException 
	 */
	abstract void deleteVersion(String version) throws SQLException; 
	
	/**
	 * commit the transaction
	 * @throws SQLException
	 */
	abstract void commit() throws SQLException;
	
	/**
	 * roll back statements
	 * @throws SQLException
	 */
	abstract void rollback() throws SQLException;
	
	abstract void clearDuplicateFromTempTable() throws SQLException;

	/**
	 * clear the temp table
	 * @throws SQLException
	 */
	abstract void clearTempTable() throws SQLException;
	
	/**
	 * create a placeholder constant matching the datatype of the column
	 * @param columnName
	 * @return null if the column type is not supported
	 */
	protected SQLExpressionConstant getColumnConstant(String columnName) {
		// A column missing from columnTypeMap gives null here, fails every instanceof test and
		// reaches the final null return.
		Datatype dt = columnTypeMap .get(columnName);
		// The constant's Java type follows the column type: BIGINT gets a long, CHAR and VARCHAR a
		// String, DOUBLE a double, FLOAT a float, INT an int and SMALLINT a short.
		if (dt instanceof DatatypeBigInt) {
			return new SQLExpressionConstant(0L);
		} else if (dt instanceof DatatypeChar || dt instanceof DatatypeVarChar) {
			return new SQLExpressionConstant("");	
		} else if (dt instanceof DatatypeDouble) {
			return new SQLExpressionConstant(0D);	
		} else if (dt instanceof DatatypeFloat) {
			return new SQLExpressionConstant(0F);	
		} else if (dt instanceof DatatypeInt) {
			return new SQLExpressionConstant(0);	
		} else if (dt instanceof DatatypeSmallInt) {
			return new SQLExpressionConstant((short)0);
		} 
		return null;
	}
	
	/**
	 * @param versionAfterCandCUpgrade
	 * @return
	 */
	protected SelectStatement generateSubRelationExtractionStatementWithVersion(boolean versionAfterCandCUpgrade) {
		// The same two constant objects appear in both subqueries and are registered once each on
		// the outer statement, graph first and then version, so t1 and t2 refer to the same
		// parameter objects.
		SQLExpressionConstant graphPara = new SQLExpressionConstant(0L);
		SQLExpressionConstant versionPara = new SQLExpressionConstant(0L);
		TableSubQuery t1 = new TableSubQuery("t1", generateSelectStatementWithVersion(new String[] {"graphid"}, new SQLExpressionConstant[] {graphPara}, versionPara, versionAfterCandCUpgrade));
		TableSubQuery t2 = new TableSubQuery("t2", generateSelectStatementWithVersion(new String[] {"graphid"}, new SQLExpressionConstant[] {graphPara}, versionPara, versionAfterCandCUpgrade));
		// t1 and t2 are two aliases of one version-filtered view of the graph, so each row can be
		// checked against its reverse.
		SelectStatement stmt = generateSubRelationExtractionStatement(t1, t2);
		stmt.registerParameter(graphPara);
		stmt.registerParameter(versionPara);
		return stmt;
	}
	
	/**
	 * @param t1
	 * @param t2
	 * @return
	 */
	protected SelectStatement generateSubRelationExtractionStatement(AbstractTableSingle t1, AbstractTableSingle t2) {
		// Rows of t2 which are the reverse of a row of t1
		SelectStatementBasic stmt1 = new SelectStatementBasic();
		stmt1.addFrom(t2);
		showAllColumns(t2, stmt1);
		// Together with the next line, the inner query matches a t2 row whose subid and superid
		// are t1's superid and subid swapped.
		SQLExpression whereClause = new SQLExpressionBinary(SQLExpressionBinary.EQUAL, t1.getColumn("subid"), t2.getColumn("superid"));
		whereClause = new SQLExpressionBinary(SQLExpressionBinary.AND, new SQLExpressionBinary(SQLExpressionBinary.EQUAL, t2.getColumn("subid"), t1.getColumn("superid")), whereClause);
		stmt1.addWhere(whereClause);
		// Rows of t1 which have no reverse row in t2
		SelectStatementBasic stmt = new SelectStatementBasic();
		stmt.addFrom(t1);
		showAllColumns(t1, stmt);
		// NOT EXISTS keeps a t1 row only when no swapped row exists. With rows (A,B) and (B,C)
		// both are kept, but adding (B,A) drops both (A,B) and (B,A). A self row (A,A) is its own
		// reverse and is therefore dropped.
		whereClause = new SQLExpressionUnary(SQLExpressionUnary.NOT, new SQLExpressionExists(stmt1));
		stmt.addWhere(whereClause);
		return stmt;
	}
	
	/**
	 * @param versionAfterCandCUpgrade
	 * @return
	 */
	protected SelectStatement generateEqualityExtractionStatementWithVersion(boolean versionAfterCandCUpgrade) {
		// As in the sub-relation builder, both subqueries share these constants, and the outer
		// statement registers graph and then version.
		SQLExpressionConstant graphPara = new SQLExpressionConstant(0L);
		SQLExpressionConstant versionPara = new SQLExpressionConstant(0L);
		TableSubQuery t1 = new TableSubQuery("t1", generateSelectStatementWithVersion(new String[] {"graphid"}, new SQLExpressionConstant[] {graphPara}, versionPara, versionAfterCandCUpgrade));
		TableSubQuery t2 = new TableSubQuery("t2", generateSelectStatementWithVersion(new String[] {"graphid"}, new SQLExpressionConstant[] {graphPara}, versionPara, versionAfterCandCUpgrade));
		SelectStatement stmt = generateEqualityExtractionStatement(t1, t2);
		stmt.registerParameter(graphPara);
		stmt.registerParameter(versionPara);
		return stmt;
	}
	
	/**
	 * @param t1
	 * @param t2
	 * @return
	 */
	protected SelectStatement  generateEqualityExtractionStatement(AbstractTableSingle t1, AbstractTableSingle t2) {

		// Rows of t2 which are the reverse of a row of t1
		SelectStatementBasic stmt1 = new SelectStatementBasic();
		stmt1.addFrom(t2);
		showAllColumns(t2, stmt1);
		SQLExpression whereClause = new SQLExpressionBinary(SQLExpressionBinary.EQUAL, t1.getColumn("subid"), t2.getColumn("superid"));
		whereClause = new SQLExpressionBinary(SQLExpressionBinary.AND, new SQLExpressionBinary(SQLExpressionBinary.EQUAL, t2.getColumn("subid"), t1.getColumn("superid")), whereClause);
		stmt1.addWhere(whereClause);
		// Rows of t1 with distinct sub and super ids whose reverse row exists in t2
		SelectStatementBasic stmt = new SelectStatementBasic();
		stmt.addFrom(t1);
		whereClause = new SQLExpressionExists(stmt1);
		// subid <= superid keeps one row of each mutual pair: with (A,B) and (B,A) and A < B, only
		// (A,B) remains. A self row (A,A) also passes, because it is its own reverse and satisfies
		// <=.
		whereClause = new SQLExpressionBinary(SQLExpressionBinary.AND, new SQLExpressionBinary(SQLExpressionBinary.LESSER_OR_EQUAL, t1.getColumn("subid"), t1.getColumn("superid")), whereClause);
		stmt.addWhere(whereClause);
		showAllColumns(t1, stmt);
		return stmt;
	}
	
	/**
	 * @param columnNames
	 * @return
	 */
	protected UpdateStatement generateUpdateVersionInfoStatement(String[] columnNames) {
		// The UPDATE sets hend on rows matching the given columns, and only rows whose hend is
		// still null are touched, because the version clause below is built with a null constant.
		UpdateStatement stmtUpdate = new UpdateStatement(oriTable);		
		SQLExpressionConstant[] constants = new SQLExpressionConstant[columnNames.length];
		for (int i = 0; i < constants.length; i++) {
			// A column of unsupported type or absent from columnTypeMap leaves a null entry here.
			constants[i] = getColumnConstant(columnNames[i]);
		}
		stmtUpdate.addWhere(generateWhereClause(oriTable, columnNames, constants));
		stmtUpdate.addWhere(generateVersionWhereClause(oriTable, null, true));
		// Parameters are registered in the order of columnNames, and this hend value comes last.
		SQLExpressionConstant timeConst = new SQLExpressionConstant(0L);
		stmtUpdate.addSetValue("hend", timeConst);
		for (int i = 0; i < constants.length; i++) {
			stmtUpdate.registerParameter(constants[i]);
		}
		stmtUpdate.registerParameter(timeConst);
		return stmtUpdate;
	}
	
	/**
	 * @param columns
	 * @return
	 */
	protected SelectStatement generateSelectStatementWithoutVersion(String[] columns) {
		SelectStatementBasic stmt = new SelectStatementBasic();
		SQLExpressionConstant[] paras = new SQLExpressionConstant[columns.length];
		for (int i = 0; i < paras.length; i++) {
			paras[i] = getColumnConstant(columns[i]);
		}
		stmt.addFrom(oriTable);
		showAllColumns(oriTable, stmt);
		SQLExpression whereClause = generateWhereClause(oriTable, columns, paras);
		// With an empty columns array generateWhereClause returns null, no WHERE is added, and the
		// statement selects every row of oriTable.
		if (whereClause != null) {
			stmt.addWhere(whereClause);
		}
		for (int i = 0; i < paras.length; i++) {
			stmt.registerParameter(paras[i]);
		}
		return stmt;
	}
	
	/**
	 * @param columns
	 * @param versionAfterCandCUpgrade
	 * @return
	 */
	protected SelectStatement generateSelectStatementWithVersion(String[] columns, boolean versionAfterCandCUpgrade) {
		SQLExpressionConstant[] paras = new SQLExpressionConstant[columns.length];
		for (int i = 0; i < paras.length; i++) {
			paras[i] = getColumnConstant(columns[i]);
		}
		// The version constant is registered after the column constants, giving the order columns
		// first, then version.
		SQLExpressionConstant versionPara = new SQLExpressionConstant(0L);
		SelectStatement stmt = generateSelectStatementWithVersion(columns, paras, versionPara, versionAfterCandCUpgrade);
		for (int i = 0; i < paras.length; i++) {
			stmt.registerParameter(paras[i]);
		}
		stmt.registerParameter(versionPara);
		return stmt;
	}
	
	/**
	 * @param columns
	 * @param paras
	 * @param versionPara
	 * @param versionAfterCandCUpgrade
	 * @return
	 */
	protected SelectStatement generateSelectStatementWithVersion(String[] columns, SQLExpressionConstant[] paras, SQLExpressionConstant versionPara, boolean versionAfterCandCUpgrade) {
		// Unlike the two-argument overload, this builder registers no parameters; its callers
		// register paras and versionPara themselves.
		SelectStatementBasic stmt = new SelectStatementBasic();
		stmt.addFrom(oriTable);
		showAllColumns(oriTable, stmt);
		stmt.addWhere(generateWhereClause(oriTable, columns, paras));
		stmt.addWhere(generateVersionWhereClause(oriTable, versionPara, versionAfterCandCUpgrade));
		return stmt;
	}
	
	/**
	 * @param table
	 * @param c
	 * @param versionAfterCandCUpgrade
	 * @return
	 */
	protected SQLExpression generateVersionWhereClause(AbstractTableSingle table, SQLExpressionConstant c, boolean versionAfterCandCUpgrade) {
		// Without a version constant only the hend column is checked
		if (c == null) {
			// With a null constant the clause is only hend IS NULL, which selects rows that are
			// still open; generateUpdateVersionInfoStatement depends on this.
			return new SQLExpressionUnary(SQLExpressionUnary.IS_NULL, table.getColumn("hend"));
		}
		SQLExpressionBinary exp1 = null;
		// With versionAfterCandCUpgrade set, the first branch compares two equal constants, so it
		// reduces to hend IS NULL and every open row matches whatever version is bound.
		if (versionAfterCandCUpgrade) {
			exp1 = new SQLExpressionBinary(SQLExpressionBinary.AND, 
					new SQLExpressionBinary(SQLExpressionBinary.EQUAL, new 
					SQLExpressionConstant(-1L), new 
					SQLExpressionConstant(-1L)), 
					new SQLExpressionUnary(SQLExpressionUnary.IS_NULL, table.getColumn("hend")));
		} else {
			// Otherwise this branch admits open rows only when Long.MIN_VALUE is bound as the
			// version.
			exp1 = new SQLExpressionBinary(SQLExpressionBinary.AND, 
					new SQLExpressionBinary(SQLExpressionBinary.EQUAL, c, 
							new SQLExpressionConstant(Long.MIN_VALUE)), 
					new SQLExpressionUnary(SQLExpressionUnary.IS_NULL, table.getColumn("hend")));
		}
		// The second branch is the interval test hstart <= version < hend, where a null hend
		// counts as open. For version 5, a row with hstart 3 and hend 7 matches and one with hend
		// 5 does not. A row with hstart 6 does not match either, unless the first branch admits
		// it.
		return new SQLExpressionBinary(SQLExpressionBinary.OR, exp1,
						new SQLExpressionBinary(SQLExpressionBinary.AND, 
								new SQLExpressionBinary(SQLExpressionBinary.GREATER_OR_EQUAL, 
										c, 
										table.getColumn("hstart")), 
								new SQLExpressionBinary(SQLExpressionBinary.OR, 
										new SQLExpressionBinary(
												SQLExpressionBinary.LESSER_THAN, c, table.getColumn("hend")), 
												new SQLExpressionUnary(SQLExpressionUnary.IS_NULL, table.getColumn("hend"))
											)));
	}
	
	/**
	 * combine an equality test for each column with AND
	 * @param table
	 * @param columnName
	 * @param constants
	 * @return null if no columns are given
	 */
	protected SQLExpression generateWhereClause(AbstractTableSingle table, String[] columnName, SQLExpressionConstant[] constants) {
		// Equalities nest to the left: columns a, b, c give ((a = ?) AND (b = ?)) AND (c = ?).
		// constants is matched by index and must be at least as long as columnName, and an empty
		// array returns null.
		SQLExpression e = null;
		SQLExpression d;
		for (int i = 0; i < columnName.length; i++) {
			d = new SQLExpressionBinary(SQLExpressionBinary.EQUAL, table.getColumn(columnName[i]), constants[i]);
			if (e == null) {
				e = d;
			} else {
				e = new SQLExpressionBinary(SQLExpressionBinary.AND, e, d);
			}
		}
		return e;
	}
}
