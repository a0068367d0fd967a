package com.ibm.iodt.sor.rete;

import com.ibm.iodt.sor.db.sql.AbstractStatementUpdate;
import com.ibm.iodt.sor.db.sql.AbstractTableSingle;
import com.ibm.iodt.sor.db.sql.Column;
import com.ibm.iodt.sor.db.sql.DatatypeFactory;
import com.ibm.iodt.sor.db.sql.DeleteStatement;
import com.ibm.iodt.sor.db.sql.Index;
import com.ibm.iodt.sor.db.sql.SQLExpression;
import com.ibm.iodt.sor.db.sql.SQLExpressionBinary;
import com.ibm.iodt.sor.db.sql.SQLExpressionConstant;
import com.ibm.iodt.sor.db.sql.SQLExpressionIn;
import com.ibm.iodt.sor.db.sql.SQLExpressionNull;
import com.ibm.iodt.sor.db.sql.SQLExpressionUnary;
import com.ibm.iodt.sor.db.sql.SelectStatement;
import com.ibm.iodt.sor.db.sql.SelectStatementBasic;
import com.ibm.iodt.sor.db.sql.Table;
import com.ibm.iodt.sor.db.sql.TableCollection;
import com.ibm.iodt.sor.db.sql.UpdateStatement;
import com.ibm.iodt.sor.utils.Config;
import com.ibm.iodt.sor.utils.SORRuntimeException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * This class implements a RETE network for inferencing a single ASOR graph from other graphs in the same database. A
 * <code>ReteGraph</code> is constructed from: 1. A set of "input graphs", which are used as the condition for
 * inferencing. 2. A single "output graph", to which the inferred triples are stored. 3. A fixed "prefix" used to
 * create tables in the database to store intermediate data.
 * <p/>
 * Different networks must have different prefixes to prevent table name collision.
 * <p/>
 * A <code>ReteGraph</code> contains input constraints and a list of <code>ProductionRule</code> objects. The RETE
 * network is set up from the <code>ProductionRule</code> objects.
 */
public class ReteGraph {
	/**
	 * Graph ID column name
	 */
	final public static String COLUMN_NAME_GRAPH_ID = "graphid";

	/**
	 * The threshold of table dropping.
	 */
	final static int TABLE_DROP_THRESHOLD = 150000;

	/**
	 * Constructor
	 * 
	 * @param tableNamePrefix
	 *            The prefix used to create tables in the database to store intermediate data.
	 * @param inputGraphIDs
	 *            The IDs of input graphs.
	 * @param outputGraphID
	 *            The ID of the output graph.
	 */
	public ReteGraph(String tableNamePrefix, long[] inputGraphIDs, long outputGraphID) {
		tPrefix = tableNamePrefix;
		// Duplicate input graph IDs are removed. The order of inputIDs follows set iteration, not
		// the caller's order.
		HashSet<Long> set = new HashSet<Long>();
		for (int i = 0; i < inputGraphIDs.length; i++) {
			set.add(inputGraphIDs[i]);
		}
		inputIDs = new long[set.size()];
		int index = 0;
		for (Long id : set) {
			inputIDs[index++] = id;
		}
		outputID = outputGraphID;
		// The network is recursive when its output graph is also one of its inputs.
		isRecursive = set.contains(outputGraphID);
		// Only the table definitions are prepared here. The meta tables are created in the
		// database by clearOldTables during activation.
		initMetaTableCollection();
	}

	/**
	 * Prepare all table definitions for the meta data
	 */
	void initMetaTableCollection() {
		metaTableCollection = new TableCollection();

		// Meta_A: alpha node meta-information
		// ID: ID
		// TNAME: tuple name
		// AID: parent ID
		tableMetaAlpha = new Table(tPrefix + "_META_A");
		// Table names derive from the prefix, so a prefix of "R1" gives "R1_META_A". Node tables
		// use the same prefix with suffixes such as "_AD" plus the node ID.
		tableMetaAlpha.addColumn("ID", DatatypeFactory.createInt(), false);
		tableMetaAlpha.addColumn("TNAME", DatatypeFactory.createVarChar(128), false);
		tableMetaAlpha.addColumn("AID", DatatypeFactory.createInt(), true);
		tableMetaAlpha.setPrimaryKey("ID");
		metaTableCollection.addTable(tableMetaAlpha);

		// Meta_AB: alpha node binding meta-information
		// ID: alpha node ID
		// POS: position in binding
		// BTYPE: binding type(0:null, 1:int, 2:long)
		// BVALUE: binding value
		tableMetaAlphaBinding = new Table(tPrefix + "_META_AB");
		tableMetaAlphaBinding.addColumn("ID", DatatypeFactory.createInt(), false);
		tableMetaAlphaBinding.addColumn("POS", DatatypeFactory.createInt(), false);
		tableMetaAlphaBinding.addColumn("BTYPE", DatatypeFactory.createSmallInt(), false);
		tableMetaAlphaBinding.addColumn("BVALUE", DatatypeFactory.createBigInt(), true);
		tableMetaAlphaBinding.setPrimaryKey("ID", "POS");
		metaTableCollection.addTable(tableMetaAlphaBinding);

		// Meta_AI: alpha node index information
		// ID: alpha node ID
		// POS: position of the index
		tableMetaAlphaIndex = new Table(tPrefix + "_META_AI");
		tableMetaAlphaIndex.addColumn("ID", DatatypeFactory.createInt(), false);
		tableMetaAlphaIndex.addColumn("POS", DatatypeFactory.createInt(), false);
		tableMetaAlphaIndex.setPrimaryKey("ID", "POS");
		metaTableCollection.addTable(tableMetaAlphaIndex);

		// Meta_B: beta node meta-information
		// ID: ID
		// BID: ID of beta node of left-parent (NULL if none)
		// AID: ID of alpha node of right-parent
		// LEVEL: the level in the rete graph
		tableMetaBeta = new Table(tPrefix + "_META_B");
		tableMetaBeta.addColumn("ID", DatatypeFactory.createInt(), false);
		tableMetaBeta.addColumn("BID", DatatypeFactory.createInt(), true);
		tableMetaBeta.addColumn("AID", DatatypeFactory.createInt(), false);
		tableMetaBeta.addColumn("LEVEL", DatatypeFactory.createInt(), false);
		tableMetaBeta.setPrimaryKey("ID");
		metaTableCollection.addTable(tableMetaBeta);

		// index on LEVEL of _META_B
		metaTableCollection.addIndex(new Index(tPrefix + "_META_B_LVL", tableMetaBeta, "LEVEL"));

		// Meta_BB: beta node binding meta-information
		// ID: beta node ID
		// POS: position in binding
		// BTYPE: binding type(0:null, 1:int, 2:long)
		// BVALUE: binding value
		tableMetaBetaBinding = new Table(tPrefix + "_META_BB");
		tableMetaBetaBinding.addColumn("ID", DatatypeFactory.createInt(), false);
		tableMetaBetaBinding.addColumn("POS", DatatypeFactory.createInt(), false);
		tableMetaBetaBinding.addColumn("BTYPE", DatatypeFactory.createSmallInt(), false);
		tableMetaBetaBinding.addColumn("BVALUE", DatatypeFactory.createBigInt(), true);
		tableMetaBetaBinding.setPrimaryKey("ID", "POS");
		metaTableCollection.addTable(tableMetaBetaBinding);

		// Meta_BC: beta node constraints meta-information
		// ID: beta node ID
		// VIDx: context value ID in constraint.
		tableMetaBetaConstraint = new Table(tPrefix + "_META_BC");
		tableMetaBetaConstraint.addColumn("ID", DatatypeFactory.createInt(), false);
		tableMetaBetaConstraint.addColumn("VID1", DatatypeFactory.createInt(), false);
		tableMetaBetaConstraint.addColumn("VID2", DatatypeFactory.createInt(), false);
		tableMetaBetaConstraint.setPrimaryKey("ID", "VID1", "VID2");
		metaTableCollection.addTable(tableMetaBetaConstraint);

		// Meta_P: production node meta-information
		// ID: ID
		// TNAME: tuple name
		// TABLENAME: original table name
		// GID: Graph ID (NULL:same as output graph)
		tableMetaProduction = new Table(tPrefix + "_META_P");
		tableMetaProduction.addColumn("ID", DatatypeFactory.createInt(), false);
		tableMetaProduction.addColumn("TNAME", DatatypeFactory.createVarChar(128), false);
		tableMetaProduction.addColumn("TABLENAME", DatatypeFactory.createVarChar(128), false);
		tableMetaProduction.addColumn("GID", DatatypeFactory.createBigInt(), true);
		tableMetaProduction.setPrimaryKey("ID");
		metaTableCollection.addTable(tableMetaProduction);

		// Meta_PL: production node link meta-information
		// ID: link ID
		// BID: beta node ID (nullable)
		// PID: production node ID
		// POS: position in binding
		// BTYPE: binding type(0:null, 1:int, 2:long)
		// BVALUE: binding value
		tableMetaProductionLink = new Table(tPrefix + "_META_PL");
		// Each link has one row per binding position, with ID and POS together as the key.
		tableMetaProductionLink.addColumn("ID", DatatypeFactory.createBigInt(), false);
		tableMetaProductionLink.addColumn("BID", DatatypeFactory.createInt(), true);
		tableMetaProductionLink.addColumn("PID", DatatypeFactory.createInt(), false);
		tableMetaProductionLink.addColumn("POS", DatatypeFactory.createInt(), false);
		tableMetaProductionLink.addColumn("BTYPE", DatatypeFactory.createSmallInt(), false);
		tableMetaProductionLink.addColumn("BVALUE", DatatypeFactory.createBigInt(), false);
		tableMetaProductionLink.setPrimaryKey("ID", "POS");
		metaTableCollection.addTable(tableMetaProductionLink);

		metaTableCollection.addIndex(new Index(tPrefix + "_META_PA_PID", tableMetaProductionLink, "PID"));
	}

	/**
	 * Gets the table prefix.
	 * 
	 * @return the table prefix
	 */
	public String getTablePrefix() {
		return tPrefix;
	}

	/**
	 * Gets the input graph IDs.
	 * 
	 * @return A array that contains all input graph IDs.
	 */
	public long[] getInputGraphIDs() {
		return inputIDs;
	}

	/**
	 * Gets the output graph ID.
	 * 
	 * @return The output graph ID.
	 */
	public long getOutputGraphID() {
		return outputID;
	}

	/**
	 * Checks if the output graph ID is also an input graph ID.
	 * 
	 * @return <code>true</code> if the output graph ID is also an input graph ID; <code>false</code> otherwise.
	 */
	public boolean isRecursive() {
		return isRecursive;
	}

	/**
	 * Adds a binary constraint to the input. The constraint uses graph ID attribute and/or column values in the
	 * database and will make sure only columns that satisfy the constraints will be inferenced. The operator must be
	 * one of the comparison operators EQUAL to LESSER_OR_EQUAL of <code>SQLExpressionBinary</code>. Each operand must be a
	 * <code>String</code> value (column name) or a <code>Long</code> value.
	 * 
	 * @param op
	 *            The operator. This must be a binary operator currently.
	 * @param operand1
	 *            The first operand.
	 * @param operand2
	 *            The second operand.
	 * @throws SORRuntimeException
	 *             If the operator is not valid, or either operand is not of expected data type, or this
	 *             <code>ReteGraph</code> is activated.
	 * @see SQLExpressionBinary
	 */
	public void addInputConstraint(int op, Object operand1, Object operand2) {
		if (isActivated) {
			throw new SORRuntimeException("Cannot modify the input constraints in an activated RETE engine.");
		}

		// Check the operator
		switch (op) {
		case SQLExpressionBinary.EQUAL:
		case SQLExpressionBinary.NOT_EQUAL:
		case SQLExpressionBinary.GREATER_THAN:
		case SQLExpressionBinary.GREATER_OR_EQUAL:
		case SQLExpressionBinary.LESSER_THAN:
		case SQLExpressionBinary.LESSER_OR_EQUAL:
			break;
		default:
			throw new SORRuntimeException("The specified operator value " + op + " is not valid.");
		}

		// Check the operands
		if (operand1 == null || !(operand1 instanceof String || operand1 instanceof Long)) {
			throw new SORRuntimeException("The first operand is invalid.");
		}
		if (operand1 instanceof String) {
			// Column names are lowercased so later column lookups by these names use one case.
			operand1 = ((String) operand1).toLowerCase();
		}
		if (operand2 == null || !(operand2 instanceof String || operand2 instanceof Long)) {
			throw new SORRuntimeException("The second operand is invalid.");
		}
		if (operand2 instanceof String) {
			operand2 = ((String) operand2).toLowerCase();
		}

		// The three lists stay parallel: entry i of each forms constraint i.
		inputOperators.add(op);
		inputOperands1.add(operand1);
		inputOperands2.add(operand2);
	}

	/**
	 * Adds a unary constraint to the input. The constraint uses column values in the database and will make sure only
	 * columns that satisfy the constraints will be inferenced. The operator must be one of the unary operator values
	 * IS_NULL and IS_NOT_NULL of <code>SQLExpressionUnary</code>. The operand is a <code>String</code> value (column name).
	 * 
	 * @param op
	 *            The operator. This must be an unary operator currently.
	 * @param operand
	 *            The single operand.
	 * @throws SORRuntimeException
	 *             If the operator is not valid, or the operand is null, or this <code>ReteGraph</code> is activated.
	 * @see SQLExpressionUnary
	 */
	public void addInputConstraint(int op, String operand) {
		if (isActivated) {
			throw new SORRuntimeException("Cannot modify the input constraints in an activated RETE engine.");
		}

		// Check the operator
		switch (op) {
		case SQLExpressionUnary.IS_NULL:
		case SQLExpressionUnary.IS_NOT_NULL:
			break;
		default:
			throw new SORRuntimeException("The specified operator value " + op + " is not valid.");
		}

		// Check the operands
		if (operand == null) {
			throw new SORRuntimeException("The operand is null.");
		}
		operand = operand.toLowerCase();

		inputOperators.add(op);
		inputOperands1.add(operand);
		// A null second operand marks the constraint as unary when it is applied.
		inputOperands2.add(null);
	}

	/**
	 * Clears all input constraints.
	 * 
	 * @throws SORRuntimeException
	 *             If this <code>ReteGraph</code> is activated.
	 */
	public void clearInputConstraints() {
		if (isActivated) {
			throw new SORRuntimeException("Cannot modify the input constraints in an activated RETE engine.");
		}
		inputOperators.clear();
		inputOperands1.clear();
		inputOperands2.clear();
	}

	/**
	 * Sets an output value mapping. The mapping can be used to change the values of columns in output triples. A value
	 * mapping changes the value of a column inferenced to a constant.
	 * 
	 * @param col
	 *            The name of the column.
	 * @param value
	 *            Can be <ul>
	 *            <li><code>Short</code> object indicating a short value,</li>
	 *            <li><code>Integer</code> object indicating an integer value,</li>
	 *            <li><code>Long</code> object indicating a long value,</li>
	 *            <li><code>String</code> object indicating a string,</li>
	 *            <li><code>SQLExpressionConstant</code> object,</li>
	 *            <li><code>SQLExpressionNull</code> object, or</li>
	 *            <li><code>null</code> to remove the mapping.</li>
	 *            </ul>
	 */
	public void setOutputValue(String col, Object value) {
		if (value == null) {
			// Keys are lowercased, so lookups by column name ignore case.
			outputValueMap.remove(col.toLowerCase());
		} else if (value instanceof Short) {
			outputValueMap.put(col.toLowerCase(), new SQLExpressionConstant((Short) value));
		} else if (value instanceof Integer) {
			outputValueMap.put(col.toLowerCase(), new SQLExpressionConstant((Integer) value));
		} else if (value instanceof Long) {
			outputValueMap.put(col.toLowerCase(), new SQLExpressionConstant((Long) value));
		} else if (value instanceof String) {
			outputValueMap.put(col.toLowerCase(), new SQLExpressionConstant((String) value));
		} else if (value instanceof SQLExpressionConstant) {
			outputValueMap.put(col.toLowerCase(), (SQLExpressionConstant) value);
		} else if (value instanceof SQLExpressionNull) {
			outputValueMap.put(col.toLowerCase(), (SQLExpressionNull) value);
		} else {
			// An unsupported value type throws, and the map stays as it was.
			throw new SORRuntimeException("Unexpected value type: " + value.getClass());
		}
		if (isActivated) {
			// When the network is active, the insert statements are rebuilt so the new mapping
			// takes effect immediately.
			for (ProductionNode pNode : productionNodeMap.values()) {
				pNode.rebuildInsertOriginalStatement();
			}
		}
	}

	/**
	 * Gets an output value mapping. This method reads an output value mapping that has been set by
	 * <code>setOutputValue()</code> method.
	 * 
	 * @param col
	 *            The name of the column.
	 * @return The value expression for the column; or <code>null</code> if no output value mapping is set for the
	 *         specified column.
	 * @see #setOutputValue(String, Object)
	 */
	public SQLExpression getOutputValue(String col) {
		return outputValueMap.get(col.toLowerCase());
	}

	/**
	 * Clears all output value mappings.
	 * 
	 * @see #setOutputValue(String, Object)
	 */
	public void clearOutputValues() {
		outputValueMap.clear();
		if (isActivated) {
			for (ProductionNode pNode : productionNodeMap.values()) {
				pNode.rebuildInsertOriginalStatement();
			}
		}
	}

	/**
	 * Sets to "update remove" mode. By default, the <code>ReteGraph</code> works in "delete remove" mode. In "update
	 * remove" mode, when an inferred tuple is no longer produced, the matching triples in the output graph are
	 * <b>updated</b>: the specified columns are set to the specified values.
	 * 
	 * @param cols
	 *            The name of columns that should be updated.
	 * @param values
	 *            The values that should be updated to.
	 * @throws SORRuntimeException
	 *             If the length of the column names does not match the length of values, or the length of column names
	 *             is zero.
	 * @see #setDeleteRemoveMode()
	 */
	public void setUpdateRemoveMode(String[] cols, SQLExpression[] values) {
		if (cols.length != values.length) {
			throw new SORRuntimeException("The length of column names and values does not match.");
		}
		if (cols.length == 0) {
			throw new SORRuntimeException("At least one column should be updated in update mode.");
		}
		isDeleteMode = false;
		// The arrays are kept as given, so later changes to them by the caller are seen here.
		updateModeColumnNames = cols;
		updateModeValues = values;
		if (isActivated) {
			for (ProductionNode pNode : productionNodeMap.values()) {
				// When the network is active, the delete statements are rebuilt so the new mode
				// applies immediately.
				pNode.rebuildDeleteOriginalStatement();
			}
		}
	}

	/**
	 * Sets to "delete remove" mode. By default, the <code>ReteGraph</code> works in "delete remove" mode. In "delete
	 * remove" mode, when an inferred tuple is no longer produced, the matching triples in the output graph are
	 * <b>deleted</b> from the output graph.
	 * 
	 * @see #setUpdateRemoveMode(String[], SQLExpression[])
	 */
	public void setDeleteRemoveMode() {
		isDeleteMode = true;
		updateModeColumnNames = null;
		updateModeValues = null;
		if (isActivated) {
			for (ProductionNode pNode : productionNodeMap.values()) {
				pNode.rebuildDeleteOriginalStatement();
			}
		}
	}

	/**
	 * Checks if in delete remove mode.
	 * 
	 * @return <code>true</code> if the <code>ReteGraph</code> is in delete remove mode; <code>false</code> if in
	 *         update remove mode.
	 */
	boolean isDeleteMode() {
		return isDeleteMode;
	}

	/**
	 * Gets the update remove mode column names.
	 * 
	 * @return the update remove mode column names
	 */
	String[] getUpdateModeColumnNames() {
		return updateModeColumnNames;
	}

	/**
	 * Gets the update remove mode values.
	 * 
	 * @return the update remove mode values
	 */
	SQLExpression[] getUpdateModeValues() {
		return updateModeValues;
	}

	/**
	 * Applies the input constraints to an statement.
	 * 
	 * @param stmt
	 *            The select statement.
	 * @param table
	 *            The table in FROM clause.
	 */
	void applyInputConstraints(SelectStatementBasic stmt, AbstractTableSingle table) {
		applyInputConstraints(stmt, table, inputIDs);
	}

	/**
	 * Applies the input constraints to an statement.
	 * 
	 * @param stmt
	 *            The select statement.
	 * @param table
	 *            The table in FROM clause.
	 * @param graphIDs
	 *            The graph IDs of the particular graphs to be combined.
	 */
	void applyInputConstraints(SelectStatementBasic stmt, AbstractTableSingle table, long[] graphIDs) {
		// Only rows from the given graphs are read. The input constraints are then added as
		// further WHERE conditions.
		SQLExpressionIn in = new SQLExpressionIn(new Column[] { table.getColumn(COLUMN_NAME_GRAPH_ID) });
		for (int i = 0; i < graphIDs.length; i++) {
			in.addExpressionConstant(new SQLExpressionConstant(graphIDs[i]));
		}
		stmt.addWhere(in);
		for (int i = 0; i < inputOperators.size(); i++) {
			SQLExpression op1;
			if (inputOperands1.get(i) instanceof String) {
				op1 = table.getColumn((String) inputOperands1.get(i));
			} else {
				op1 = new SQLExpressionConstant((Long) inputOperands1.get(i));
			}
			SQLExpression op2;
			if (inputOperands2.get(i) == null) {
				op2 = null;
			} else if (inputOperands2.get(i) instanceof String) {
				op2 = table.getColumn((String) inputOperands2.get(i));
			} else {
				op2 = new SQLExpressionConstant((Long) inputOperands2.get(i));
			}
			if (op2 == null) {
				stmt.addWhere(new SQLExpressionUnary(inputOperators.get(i), op1));
			} else {
				stmt.addWhere(new SQLExpressionBinary(inputOperators.get(i), op1, op2));
			}
		}
	}

	/**
	 * Applies the update constraints to an statement.
	 * 
	 * @param stmt
	 *            The update statement.
	 * @param table
	 *            The table to update.
	 */
	void applyUpdateConstraints(UpdateStatement stmt, AbstractTableSingle table) {
		applyUpdateConstraints(stmt, table, outputID);
	}

	/**
	 * Applies the update constraints to an statement.
	 * 
	 * @param stmt
	 *            The update statement.
	 * @param table
	 *            The table to update.
	 * @param graphID
	 *            The graph ID of the particular graph to be updated.
	 */
	void applyUpdateConstraints(UpdateStatement stmt, AbstractTableSingle table, long graphID) {
		// Updates are limited to one graph, by default the output graph, and to rows that satisfy
		// the input constraints.
		stmt.addWhere(new SQLExpressionBinary(SQLExpressionBinary.EQUAL, table.getColumn(COLUMN_NAME_GRAPH_ID), new SQLExpressionConstant(graphID)));
		for (int i = 0; i < inputOperators.size(); i++) {
			SQLExpression op1;
			if (inputOperands1.get(i) instanceof String) {
				op1 = table.getColumn((String) inputOperands1.get(i));
			} else {
				op1 = new SQLExpressionConstant((Long) inputOperands1.get(i));
			}
			SQLExpression op2;
			if (inputOperands2.get(i) == null) {
				op2 = null;
			} else if (inputOperands2.get(i) instanceof String) {
				op2 = table.getColumn((String) inputOperands2.get(i));
			} else {
				op2 = new SQLExpressionConstant((Long) inputOperands2.get(i));
			}
			if (op2 == null) {
				stmt.addWhere(new SQLExpressionUnary(inputOperators.get(i), op1));
			} else {
				stmt.addWhere(new SQLExpressionBinary(inputOperators.get(i), op1, op2));
			}
		}
	}

	/**
	 * Applies the update constraints to an statement.
	 * 
	 * @param stmt
	 *            The delete statement.
	 * @param table
	 *            The table to delete from.
	 */
	void applyUpdateConstraints(DeleteStatement stmt, AbstractTableSingle table) {
		applyUpdateConstraints(stmt, table, outputID);
	}

	/**
	 * Applies the update constraints to an statement.
	 * 
	 * @param stmt
	 *            The delete statement.
	 * @param table
	 *            The table to delete from.
	 * @param graphID
	 *            The graph ID of the particular graph to be updated.
	 */
	void applyUpdateConstraints(DeleteStatement stmt, AbstractTableSingle table, long graphID) {
		// Deletes are limited to one graph, by default the output graph, and to rows that satisfy
		// the input constraints.
		stmt.addWhere(new SQLExpressionBinary(SQLExpressionBinary.EQUAL, table.getColumn(COLUMN_NAME_GRAPH_ID), new SQLExpressionConstant(graphID)));
		for (int i = 0; i < inputOperators.size(); i++) {
			SQLExpression op1;
			if (inputOperands1.get(i) instanceof String) {
				op1 = table.getColumn((String) inputOperands1.get(i));
			} else {
				op1 = new SQLExpressionConstant((Long) inputOperands1.get(i));
			}
			SQLExpression op2;
			if (inputOperands2.get(i) == null) {
				op2 = null;
			} else if (inputOperands2.get(i) instanceof String) {
				op2 = table.getColumn((String) inputOperands2.get(i));
			} else {
				op2 = new SQLExpressionConstant((Long) inputOperands2.get(i));
			}
			if (op2 == null) {
				stmt.addWhere(new SQLExpressionUnary(inputOperators.get(i), op1));
			} else {
				stmt.addWhere(new SQLExpressionBinary(inputOperators.get(i), op1, op2));
			}
		}
	}

	/**
	 * Add a rule. If the network is activated, the RETE network is updated to reflect the new rule.
	 * 
	 * @param rule
	 *            The rule to be added.
	 * @param conn
	 *            Connection to the database.
	 * @throws SQLException
	 *             When a database access error occurs.
	 * @throws SORRuntimeException
	 *             When the name of the rule is already used in the rule set, or other unexpected errors.
	 */
	public void addProductionRule(ProductionRule rule, Connection conn) throws SQLException {
		// The duplicate-name check runs before normalizing or registering anything, so a duplicate
		// leaves the rule set unchanged.
		if (ruleMap.containsKey(rule.getName())) {
			throw new SORRuntimeException("A rule with name \"" + rule.getName() + "\" already exists in the rule set.");
		}
		rule.normalize();
		// The rule is made read-only so its tuples and bindings cannot change after being matched
		// to the network.
		rule.setReadOnly(true);
		HashMap<String, TupleMapping> names = new HashMap<String, TupleMapping>(tupleNameMap);
		for (int i = 0; i < rule.getLHSSize(); i++) {
			TupleMapping tuple = rule.getLHSTuple(i);
			String name = tuple.getName();
			TupleMapping tupleOld = names.get(name);
			// A tuple name must always map to an equal tuple, since the name identifies one
			// database table.
			if (tupleOld != null) {
				if (!tuple.equals(tupleOld)) {
					throw new SORRuntimeException("Different tuples mapping to one same database table detected.");
				}
			} else {
				names.put(name, tuple);
			}
		}
		TupleMapping tuple = rule.getRHSTuple();
		String name = tuple.getName();
		TupleMapping tupleOld = names.get(name);
		if (tupleOld != null) {
			if (!tuple.equals(tupleOld)) {
				throw new SORRuntimeException("Different tuples mapping to one same database table detected.");
			}
		} else {
			names.put(name, tuple);
		}
		tupleNameMap = names;
		ruleMap.put(rule.getName(), rule);

		// When the network is already active
		if (isActivated) {
			Statement stmt = conn.createStatement();
			int size = rule.getLHSSize();
			// Beta nodes are chained left to right over the LHS tuples. The first one has no left
			// parent, and the last one feeds the production.
			BetaNode bNode = null;
			for (int i = 0; i < size; i++) {
				AlphaNode aNode = getAlphaNode(rule.getLHSTuple(i), rule.getLHSBinding(i), true, stmt);
				bNode = getBetaNode(bNode, aNode, rule.getLHSBinding(i), rule.getDistinctConstraint(i), true, stmt);
			}
			ProductionNode pNode = getProductionNode(rule.getRHSTuple(), true, stmt);
			pNode.addProduction(bNode, rule.getRHSBinding(), stmt);
			// The new production is run to a fixed point so its inferred triples reach the output
			// at once.
			recursiveInference(true, stmt);
			stmt.close();
		}
	}

	/**
	 * Removes a rule. If the network is activated, the RETE network is updated to reflect the removed rule.
	 * 
	 * @param name
	 *            The name of the rule to remove.
	 * @param conn
	 *            Connection to the database.
	 * @throws SQLException
	 *             When a database access error occurs.
	 * @throws SORRuntimeException
	 *             When the name of the rule is not found in the rule set, or other unexpected errors.
	 */
	public void removeProductionRule(String name, Connection conn) throws SQLException {
		// The rule leaves the rule set before its nodes are looked up. Lookups below use create =
		// false, so they find only nodes that already exist.
		ProductionRule rule = ruleMap.remove(name);
		if (rule == null) {
			throw new SORRuntimeException("Rule with name \"" + name + "\" does not exist in the rule set.");
		}

		// When the network is already active
		if (isActivated) {
			Statement stmt = conn.createStatement();
			int size = rule.getLHSSize();
			BetaNode bNode = null;
			for (int i = 0; i < size; i++) {
				AlphaNode aNode = getAlphaNode(rule.getLHSTuple(i), rule.getLHSBinding(i), false, stmt);
				bNode = getBetaNode(bNode, aNode, rule.getLHSBinding(i), rule.getDistinctConstraint(i), false, stmt);
			}
			// The key is rebuilt from the same nodes and binding that addProductionRule used, so
			// it matches the stored link.
			ProductionLinkKey key = new ProductionLinkKey(bNode, rule.getRHSBinding(), getProductionNode(rule.getRHSTuple(), false, stmt));
			removeProduction(key, stmt);
			stmt.close();
		}
	}

	/**
	 * Removes a production. The RETE network is then updated to remove nodes that are no longer needed.
	 */
	private void removeProduction(ProductionLinkKey key, Statement stmt) throws SQLException {
		ProductionNode pNode = key.pNode;
		BetaNode bNode = key.bNode;
		// The production node is dropped only after its link is removed, unused beta nodes are
		// cleaned and the retraction pass has run.
		pNode.removeProduction(key, stmt);
		cleanUpNode(bNode, stmt);
		recursiveInference(false, stmt);
		// remove the production node if it is no longer used
		if (pNode.isRemovable()) {
			pNode.cleanUp(stmt);
			productionNodeMap.remove(pNode.getTuple());
		}
	}

	/**
	 * Cleans up removable beta nodes along the chain of beta parents, together with their alpha parents. Removed nodes
	 * are taken out of the map storing the beta nodes.
	 * 
	 * @param bNode
	 *            The beta node to clean up.
	 * @param stmt
	 *            Database statement.
	 * @throws SQLException
	 */
	private void cleanUpNode(BetaNode bNode, Statement stmt) throws SQLException {
		// Walks up the chain of left parents and stops at the first beta node still in use. Each
		// removed beta node also gives its alpha parent a chance to be removed.
		while (bNode != null && bNode.isRemovable()) {
			bNode.cleanUp(stmt);
			betaNodeMap.remove(new BetaNodeKey(bNode));
			cleanUpNode(bNode.getAlphaParent(), stmt);

			bNode = bNode.getBetaParent();
		}
	}

	/**
	 * Cleans up an alpha node if it is removable. Removed nodes are taken out of the map storing the alpha nodes.
	 * 
	 * @param aNode
	 *            the alpha node
	 * @param stmt
	 *            Database statement.
	 * @throws SQLException
	 */
	private void cleanUpNode(AlphaNode aNode, Statement stmt) throws SQLException {
		// Original alpha nodes have their indices cleared whether or not the node itself is
		// removable.
		if (aNode instanceof AlphaNodeOriginal) {
			((AlphaNodeOriginal) aNode).clearIndex(stmt);
		}
		if (aNode.isRemovable()) {
			aNode.cleanUp(stmt);
			alphaNodeMap.remove(new AlphaNodeKey(aNode));

			// recursively remove the parent nodes
			if (aNode instanceof AlphaNodeFiltered) {
				cleanUpNode(((AlphaNodeFiltered) aNode).getParent(), stmt);
			}
		}
	}

	/**
	 * Returns the production rules.
	 * 
	 * @return A collection of all <code>ProductionRule</code>, excluding the rules removed by
	 *         <code>removeProductionRule()</code>.
	 * @see #addProductionRule(ProductionRule, Connection)
	 * @see #removeProductionRule(String, Connection)
	 */
	public Collection<ProductionRule> getRules() {
		return ruleMap.values();
	}

	/**
	 * Returns the names of production rules, excluding the rules removed by <code>removeProductionRule()</code>.
	 * 
	 * @see #addProductionRule(ProductionRule, Connection)
	 * @see #removeProductionRule(String, Connection)
	 */
	public Set<String> getRuleNames() {
		return ruleMap.keySet();
	}

	/**
	 * Returns a production rule with specified name.
	 * 
	 * @param name
	 *            The name of the rule.
	 * @return The rule, or <code>null</code> if no such rule is found.
	 * @see #addProductionRule(ProductionRule, Connection)
	 * @see #removeProductionRule(String, Connection)
	 */
	public ProductionRule getRule(String name) {
		return ruleMap.get(name);
	}

	/**
	 * Activates the network, restoring as much state as possible from the meta tables.
	 * 
	 * @param conn
	 *            Connection to the database.
	 * @throws SQLException
	 *             When a database access error occurs.
	 * @see #activate(Connection, boolean)
	 */
	public void activate(Connection conn) throws SQLException {
		activate(conn, false);
	}

	/**
	 * Activates the network. Unless a rebuild is forced, the nodes stored in the meta tables are restored and the
	 * nodes no longer used by the rules are dropped; if the meta data cannot be read, all meta tables are dropped and
	 * re-created. Then the nodes for all rules are created and linked, unused productions and nodes are removed and
	 * the network switches to active state.
	 * 
	 * @param conn
	 *            Connection to the database.
	 * @param forceRebuild
	 *            whether to clear everything and build up the network again, or to restore as much state as possible.
	 * @throws SQLException
	 *             When a database access error occurs.
	 */
	public void activate(Connection conn, boolean forceRebuild) throws SQLException {
		if (isActivated) {
			return;
		}

		// Try to find out the current user name
		userName = conn.getMetaData().getUserName();

		ArrayList<ProductionLinkKey> keyList = new ArrayList<ProductionLinkKey>();
		Statement stmt = conn.createStatement();
		if (forceRebuild) {
			clearOldTables(stmt);
		} else {
			try {
				HashMap<Integer, AlphaNode> alphaIDMap = new HashMap<Integer, AlphaNode>();
				HashMap<Integer, BetaNode> betaIDMap = new HashMap<Integer, BetaNode>();
				ArrayList<Integer> idList = new ArrayList<Integer>();
				ArrayList<Integer> aIDList = new ArrayList<Integer>();
				ArrayList<Integer> bIDList = new ArrayList<Integer>();
				ArrayList<TupleMapping> tupleList = new ArrayList<TupleMapping>();
				ArrayList<Integer> idToClear = new ArrayList<Integer>();
				ArrayList<String> tableNameList = new ArrayList<String>();
				ArrayList<Long> graphIDList = new ArrayList<Long>();

				// Original alpha nodes
				SelectStatementBasic s = new SelectStatementBasic();
				s.addFrom(tableMetaAlpha);
				s.addResult(tableMetaAlpha.getColumn("ID"));
				s.addResult(tableMetaAlpha.getColumn("TNAME"));
				s.addWhere(new SQLExpressionUnary(SQLExpressionUnary.IS_NULL, tableMetaAlpha.getColumn("AID")));
				ResultSet rs = stmt.executeQuery(s.getSQL());
				while (rs.next()) {
					int id = rs.getInt(1);
					TupleMapping tuple = tupleNameMap.get(rs.getString(2));
					if (tuple != null) {
						idList.add(rs.getInt(1));
						tupleList.add(tuple);
						// lastID is raised past every restored ID so that new nodes never reuse a
						// restored node's ID or table names. For example, restored IDs 3, 7 and 5
						// leave lastID at 8.
						if (id >= lastID) {
							lastID = id + 1;
						}
					} else {
						// Old mapping not found in rules, drop
						idToClear.add(id);
					}
				}
				rs.close();
				for (int i = 0; i < idList.size(); i++) {
					int id = idList.get(i);
					boolean[] indexExist = new boolean[tupleList.get(i).getElementCount()];
					// Find all existing indices
					s = new SelectStatementBasic();
					s.addFrom(tableMetaAlphaIndex);
					s.addResult(tableMetaAlphaIndex.getColumn("POS"));
					s.addWhere(new SQLExpressionBinary(SQLExpressionBinary.EQUAL, tableMetaAlphaIndex.getColumn("ID"), new SQLExpressionConstant(id)));
					rs = stmt.executeQuery(s.getSQL());
					while (rs.next()) {
						// POS is the element position of an existing index. It must be below the
						// tuple's element count, or this array access fails and the whole restore
						// falls back to clearOldTables.
						indexExist[rs.getInt(1)] = true;
					}
					rs.close();
					// Setup the alpha node
					AlphaNodeOriginal aNode = new AlphaNodeOriginal(id, this, tupleList.get(i), indexExist);
					alphaNodeMap.put(new AlphaNodeKey(aNode), aNode);
					alphaIDMap.put(id, aNode);
				}
				idList.clear();
				tupleList.clear();

				// Drop all original alpha nodes that no longer exist
				for (Integer id : idToClear) {
					// Drop related tables
					stmt.executeUpdate(new Table(tPrefix + "_AD" + id).getDropSQL());
					stmt.executeUpdate(new DeleteStatement(tableMetaAlpha).addWhere(new SQLExpressionBinary(
							SQLExpressionBinary.EQUAL, tableMetaAlpha.getColumn("ID"), new SQLExpressionConstant(id))).getSQL());
					stmt.executeUpdate(new DeleteStatement(tableMetaAlphaIndex).addWhere(new SQLExpressionBinary(
							SQLExpressionBinary.EQUAL, tableMetaAlphaIndex.getColumn("ID"), new SQLExpressionConstant(id))).getSQL());
				}
				idToClear.clear();

				// Filtered alpha nodes
				s = new SelectStatementBasic();
				s.addFrom(tableMetaAlpha);
				s.addResult(tableMetaAlpha.getColumn("ID"));
				s.addResult(tableMetaAlpha.getColumn("TNAME"));
				s.addResult(tableMetaAlpha.getColumn("AID"));
				s.addWhere(new SQLExpressionUnary(SQLExpressionUnary.IS_NOT_NULL, tableMetaAlpha.getColumn("AID")));
				rs = stmt.executeQuery(s.getSQL());
				// Mapping and binding first
				while (rs.next()) {
					TupleMapping tuple = tupleNameMap.get(rs.getString(2));
					if (tuple != null) {
						idList.add(rs.getInt(1));
						tupleList.add(tuple);
						aIDList.add(rs.getInt(3));
					} else {
						idToClear.add(rs.getInt(1));
					}
				}
				rs.close();
				for (int i = 0; i < idList.size(); i++) {
					// Try reading the meta data
					int id = idList.get(i);
					ArrayList<Object> binding = new ArrayList<Object>(tupleList.get(i).getElementCount());
					s = new SelectStatementBasic();
					s.addFrom(tableMetaAlphaBinding);
					s.addResult(tableMetaAlphaBinding.getColumn("BTYPE"));
					s.addResult(tableMetaAlphaBinding.getColumn("BVALUE"));
					s.addWhere(new SQLExpressionBinary(SQLExpressionBinary.EQUAL, tableMetaAlphaBinding.getColumn("ID"), new SQLExpressionConstant(id)));
					s.addOrderBy(tableMetaAlphaBinding.getColumn("POS"), true);
					rs = stmt.executeQuery(s.getSQL());
					while (rs.next()) {
						switch (rs.getInt(1)) {
						case 0:
							binding.add(null);
							break;
						case 1:
							binding.add(rs.getInt(2));
							break;
						case 2:
							binding.add(rs.getLong(2));
							break;
						}
					}
					rs.close();
					AlphaNodeKey key = new AlphaNodeKey(tupleList.get(i), binding.toArray());
					// Filtered nodes are restored after all original nodes so their parent can be
					// looked up by AID.
					AlphaNodeOriginal parent = (AlphaNodeOriginal) alphaIDMap.get(aIDList.get(i));
					AlphaNodeFiltered aNode = new AlphaNodeFiltered(id, this, key, parent);
					// Add indices on the parent for constant bindings
					for (int j = 0; j < aNode.getConstraints().length; j++) {
						if (aNode.getConstraints()[j] != null && aNode.getConstraints()[j] instanceof Long) {
							parent.addIndex(j, stmt);
						}
					}
					// get the data size
					aNode.restoreDataSize(stmt);
					// save in map
					alphaNodeMap.put(key, aNode);
					alphaIDMap.put(id, aNode);
					if (id >= lastID) {
						lastID = id + 1;
					}
				}
				idList.clear();
				tupleList.clear();
				aIDList.clear();

				// Drop all filtered alpha nodes that no longer exist
				for (Integer id : idToClear) {
					// Drop related tables
					stmt.executeUpdate(new Table(tPrefix + "_AA" + id).getDropSQL());
					stmt.executeUpdate(new Table(tPrefix + "_AD" + id).getDropSQL());
					stmt.executeUpdate(new DeleteStatement(tableMetaAlpha).addWhere(new SQLExpressionBinary(
							SQLExpressionBinary.EQUAL, tableMetaAlpha.getColumn("ID"), new SQLExpressionConstant(id))).getSQL());
					stmt.executeUpdate(new DeleteStatement(tableMetaAlphaBinding).addWhere(new SQLExpressionBinary(
							SQLExpressionBinary.EQUAL, tableMetaAlphaBinding.getColumn("ID"), new SQLExpressionConstant(id))).getSQL());
				}
				idToClear.clear();

				// B node
				s = new SelectStatementBasic();
				s.addFrom(tableMetaBeta);
				s.addResult(tableMetaBeta.getColumn("ID"));
				s.addResult(tableMetaBeta.getColumn("BID"));
				s.addResult(tableMetaBeta.getColumn("AID"));
				// NOTE: The order is IMPORTANT! Parent beta nodes must be restored first.
				s.addOrderBy(tableMetaBeta.getColumn("LEVEL"), true);
				rs = stmt.executeQuery(s.getSQL());
				while (rs.next()) {
					idList.add(rs.getInt(1));
					bIDList.add(rs.getInt(2));
					if (rs.wasNull()) {
						// getInt returns 0 for SQL NULL, so wasNull is used to record a missing
						// left parent as null rather than as ID 0.
						bIDList.set(bIDList.size() - 1, null);
					}
					aIDList.add(rs.getInt(3));
				}
				rs.close();
				for (int i = 0; i < idList.size(); i++) {
					// Get the ID
					int id = idList.get(i);
					// A beta node is restored only when its alpha parent and its beta parent (if
					// any) were restored. Otherwise its tables and meta rows are removed.
					if ((bIDList.get(i) == null || betaIDMap.containsKey(bIDList.get(i))) && alphaIDMap.containsKey(aIDList.get(i))) {
						BetaNode bParent = betaIDMap.get(bIDList.get(i));
						AlphaNode aParent = alphaIDMap.get(aIDList.get(i));
						ArrayList<Object> binding = new ArrayList<Object>(aParent.getTuple().getElementCount());
						// Binding
						s = new SelectStatementBasic();
						s.addFrom(tableMetaBetaBinding);
						s.addResult(tableMetaBetaBinding.getColumn("BTYPE"));
						s.addResult(tableMetaBetaBinding.getColumn("BVALUE"));
						s.addWhere(new SQLExpressionBinary(SQLExpressionBinary.EQUAL, tableMetaBetaBinding.getColumn("ID"), new SQLExpressionConstant(id)));
						s.addOrderBy(tableMetaBetaBinding.getColumn("POS"), true);
						rs = stmt.executeQuery(s.getSQL());
						while (rs.next()) {
							switch (rs.getInt(1)) {
							case 0:
								binding.add(null);
								break;
							case 1:
								binding.add(rs.getInt(2));
								break;
							case 2:
								binding.add(rs.getLong(2));
								break;
							}
						}
						rs.close();
						// Constraints
						ArrayList<int[]> constraint = new ArrayList<int[]>();
						s = new SelectStatementBasic();
						s.addFrom(tableMetaBetaConstraint);
						s.addResult(tableMetaBetaConstraint.getColumn("VID1"));
						s.addResult(tableMetaBetaConstraint.getColumn("VID2"));
						s.addWhere(new SQLExpressionBinary(SQLExpressionBinary.EQUAL, tableMetaBetaConstraint.getColumn("ID"), new SQLExpressionConstant(id)));
						s.addOrderBy(tableMetaBetaConstraint.getColumn("VID1"), true);
						s.addOrderBy(tableMetaBetaConstraint.getColumn("VID2"), true);
						rs = stmt.executeQuery(s.getSQL());
						while (rs.next()) {
							constraint.add(new int[] { rs.getInt(1), rs.getInt(2) });
						}
						rs.close();
						// Setup the node
						BetaNodeKey key = new BetaNodeKey(bParent, aParent, binding.toArray(), constraint.toArray(new int[constraint.size()][]));
						BetaNode bNode = new BetaNode(id, this, key);
						// Get the data size
						bNode.restoreDataSize(stmt);
						// save in map
						betaNodeMap.put(key, bNode);
						betaIDMap.put(id, bNode);
						if (id >= lastID) {
							lastID = id + 1;
						}
					} else {
						// The parent alpha/beta node not found, drop
						stmt.executeUpdate(new Table(tPrefix + "_BA" + id).getDropSQL());
						if (bIDList.get(i) != null) {
							// Only beta nodes with a beta parent have a _BD table, matching the
							// naming used in clearOldTables.
							stmt.executeUpdate(new Table(tPrefix + "_BD" + id).getDropSQL());
						}
						stmt.executeUpdate(new DeleteStatement(tableMetaBeta).addWhere(new SQLExpressionBinary(SQLExpressionBinary.EQUAL,
								tableMetaBeta.getColumn("ID"), new SQLExpressionConstant(id))).getSQL());
						stmt.executeUpdate(new DeleteStatement(tableMetaBetaBinding).addWhere(new SQLExpressionBinary(SQLExpressionBinary.EQUAL,
								tableMetaBetaBinding.getColumn("ID"), new SQLExpressionConstant(id))).getSQL());
						stmt.executeUpdate(new DeleteStatement(tableMetaBetaConstraint).addWhere(new SQLExpressionBinary(SQLExpressionBinary.EQUAL,
								tableMetaBetaConstraint.getColumn("ID"), new SQLExpressionConstant(id))).getSQL());
					}
				}

				// P nodes
				idList.clear();
				bIDList.clear();
				aIDList.clear();
				s = new SelectStatementBasic();
				s.addFrom(tableMetaProduction);
				s.addResult(tableMetaProduction.getColumn("ID"));
				s.addResult(tableMetaProduction.getColumn("TNAME"));
				s.addResult(tableMetaProduction.getColumn("TABLENAME"));
				s.addResult(tableMetaProduction.getColumn("GID"));
				rs = stmt.executeQuery(s.getSQL());
				while (rs.next()) {
					TupleMapping tuple = tupleNameMap.get(rs.getString(2));
					if (tuple != null) {
						idList.add(rs.getInt(1));
						tupleList.add(tuple);
					} else {
						idToClear.add(rs.getInt(1));
						tableNameList.add(rs.getString(3));
						graphIDList.add(rs.getLong(4));
						if (rs.wasNull()) {
							// A null GID means the production writes to this network's output
							// graph.
							graphIDList.set(graphIDList.size() - 1, outputID);
						}
					}
				}
				rs.close();
				for (int i = 0; i < idList.size(); i++) {
					int id = idList.get(i);
					// Find all links
					s = new SelectStatementBasic();
					s.addFrom(tableMetaProductionLink);
					s.addResult(tableMetaProductionLink.getColumn("ID"));
					s.addResult(tableMetaProductionLink.getColumn("BID"));
					s.addResult(tableMetaProductionLink.getColumn("BTYPE"));
					s.addResult(tableMetaProductionLink.getColumn("BVALUE"));
					s.addWhere(new SQLExpressionBinary(SQLExpressionBinary.EQUAL, tableMetaProductionLink.getColumn("PID"), new SQLExpressionConstant(id)));
					s.addOrderBy(tableMetaProductionLink.getColumn("ID"), true);
					s.addOrderBy(tableMetaProductionLink.getColumn("POS"), true);
					rs = stmt.executeQuery(s.getSQL());
					int size = tupleList.get(i).getElementCount();
					boolean isComplete = true;
					ArrayList<Long> linkIDList = new ArrayList<Long>();
					ArrayList<BetaNode> bNodeList = new ArrayList<BetaNode>();
					ArrayList<Object[]> bindingList = new ArrayList<Object[]>();
					// Each link is stored as one row per binding position, so a link spans exactly
					// `size` consecutive rows ordered by ID and POS. The inner loop below advances
					// the result set itself. For example, with size 3, the rows (ID 10, POS 0..2)
					// become one three-element binding for link 10.
					while (rs.next()) {
						long linkID = rs.getLong(1);
						BetaNode bNode = betaIDMap.get(rs.getInt(2));
						// A null BID is a valid link with no beta node, and bNode stays null for
						// it. A non-null BID whose beta node was not restored makes the whole
						// production node incomplete, so it is dropped below.
						if (bNode == null && !rs.wasNull()) {
							isComplete = false;
							break;
						}
						Object[] binding = new Object[size];
						for (int j = 0; j < size; j++) {
							// BTYPE codes match those written to the meta tables: 0 is null, 1 is
							// int, 2 is long. Any other code leaves the slot null.
							switch (rs.getInt(3)) {
							case 0:
								binding[j] = null;
								break;
							case 1:
								binding[j] = rs.getInt(4);
								break;
							case 2:
								binding[j] = rs.getLong(4);
								break;
							}
							if (j < size - 1) {
								rs.next();
							}
						}
						linkIDList.add(linkID);
						bNodeList.add(bNode);
						bindingList.add(binding);
					}
					rs.close();
					if (isComplete) {
						// Setup the P node
						ProductionNode pNode = new ProductionNode(id, this, tupleList.get(i), linkIDList, bNodeList, bindingList);
						// Get the data size
						pNode.restoreDataSize(stmt);
						// save in map
						productionNodeMap.put(tupleList.get(i), pNode);
						if (id >= lastID) {
							lastID = id + 1;
						}
						// Restored links are collected so that links still used by a rule are not
						// rebuilt, and links no rule uses can be removed afterwards.
						keyList.addAll(pNode.getProductions());
					} else {
						// Parent not found in rule set, drop node
						idToClear.add(id);
						Table table = (Table) tupleList.get(i).getTable();
						// Clear the original table, remove tuples that belong to this node
						tableNameList.add(table.getName());
						// An output graph ID of -1 on the tuple stands for this network's output
						// graph.
						graphIDList.add(tupleList.get(i).getOutputGraphID() == -1 ? outputID : tupleList.get(i).getOutputGraphID());
					}
				}
				idList.clear();
				tupleList.clear();
				for (int i = 0; i < idToClear.size(); i++) {
					Integer id = idToClear.get(i);
					// Clean old original tables
					try {
						// The original table may not exist any more, so failure to clear it does
						// not stop the drop of the node's own tables.
						clearOriginalTable(tableNameList.get(i), graphIDList.get(i), stmt);
					} catch (SQLException e) {
						// Cannot find the table, ignore
					}
					// Remove tables
					stmt.executeUpdate(new Table(tPrefix + "_PA" + id).getDropSQL());
					stmt.executeUpdate(new Table(tPrefix + "_PD" + id).getDropSQL());
					stmt.executeUpdate(new Table(tPrefix + "_PT" + id).getDropSQL());
					// Free meta data
					stmt.executeUpdate(new DeleteStatement(tableMetaProduction).addWhere(new SQLExpressionBinary(SQLExpressionBinary.EQUAL,
							tableMetaProduction.getColumn("ID"), new SQLExpressionConstant(id))).getSQL());
					stmt.executeUpdate(new DeleteStatement(tableMetaProductionLink).addWhere(new SQLExpressionBinary(SQLExpressionBinary.EQUAL,
							tableMetaProductionLink.getColumn("PID"), new SQLExpressionConstant(id))).getSQL());
				}
				idToClear.clear();
				tableNameList.clear();
				graphIDList.clear();
			} catch (SQLException e) {
				// Any database error during restore discards all stored state and starts from
				// empty meta tables.
				alphaNodeMap.clear();
				betaNodeMap.clear();
				productionNodeMap.clear();
				keyList.clear();
				clearOldTables(stmt);
			}
		}

		// Add all rules into the network
		for (ProductionRule rule : ruleMap.values()) {
			int size = rule.getLHSSize();
			BetaNode bNode = null;
			for (int i = 0; i < size; i++) {
				AlphaNode aNode = getAlphaNode(rule.getLHSTuple(i), rule.getLHSBinding(i), true, stmt);
				bNode = getBetaNode(bNode, aNode, rule.getLHSBinding(i), rule.getDistinctConstraint(i), true, stmt);
			}
			ProductionNode pNode = getProductionNode(rule.getRHSTuple(), true, stmt);
			ProductionLinkKey key = new ProductionLinkKey(bNode, rule.getRHSBinding(), pNode);
			// A link that was restored and is still used by a rule is kept as is. Only new links
			// are added and inferred.
			if (!keyList.remove(key)) {
				pNode.addProduction(key, stmt);
				recursiveInference(true, stmt);
			}
		}
		// Links left in keyList were restored but no current rule produces them. Their results are
		// retracted by the single removal pass that follows.
		for (ProductionLinkKey key : keyList) {
			key.pNode.removeProduction(key, stmt);
		}
		recursiveInference(false, stmt);
		// Nodes are cleaned in the order production, beta, alpha, because cleaning a beta node can
		// cascade into its alpha parents. Copies of the map values are iterated because cleanup
		// removes entries. The containsKey check skips nodes already removed by an earlier
		// cascade.
		for (ProductionNode pNode : new ArrayList<ProductionNode>(productionNodeMap.values())) {
			if (pNode.isRemovable() && productionNodeMap.containsKey(pNode.getTuple())) {
				pNode.cleanUp(stmt);
				productionNodeMap.remove(pNode.getTuple());
			}
		}
		for (BetaNode bNode : new ArrayList<BetaNode>(betaNodeMap.values())) {
			if (betaNodeMap.containsKey(new BetaNodeKey(bNode))) {
				cleanUpNode(bNode, stmt);
			}
		}
		for (AlphaNode aNode : new ArrayList<AlphaNode>(alphaNodeMap.values())) {
			if (alphaNodeMap.containsKey(new AlphaNodeKey(aNode))) {
				cleanUpNode(aNode, stmt);
			}
		}

		stmt.close();
		// Set to active state
		isActivated = true;
	}

	/**
	 * Clear original table.
	 */
	private void clearOriginalTable(String tableName, Long graphID, Statement stmt) throws SQLException {
		// The table definition is built here with only the graph ID and the constraint columns,
		// all typed BIGINT, because the WHERE clause needs nothing else. Update-mode SET columns
		// are referenced by name.
		Table table = new Table(tableName);
		HashSet<String> columnNames = new HashSet<String>();
		// constraints
		table.addColumn(COLUMN_NAME_GRAPH_ID, DatatypeFactory.createBigInt(), false);
		columnNames.add(COLUMN_NAME_GRAPH_ID.toLowerCase());
		for (int i = 0; i < inputOperators.size(); i++) {
			if (inputOperands1.get(i) instanceof String) {
				String columnName = ((String) inputOperands1.get(i)).toLowerCase();
				// A column used by several constraints is added to the definition only once.
				if (columnNames.add(columnName)) {
					table.addColumn(columnName, DatatypeFactory.createBigInt(), false);
				}
			}
			if (inputOperands2.get(i) != null && inputOperands2.get(i) instanceof String) {
				String columnName = ((String) inputOperands2.get(i)).toLowerCase();
				if (columnNames.add(columnName)) {
					table.addColumn(columnName, DatatypeFactory.createBigInt(), false);
				}
			}
		}
		AbstractStatementUpdate s;
		// The mode decides whether the rows are updated or deleted. Either way, only rows of the
		// given graph that satisfy the input constraints are touched.
		if (!isDeleteMode) {
			s = new UpdateStatement(table);
			for (int i = 0; i < updateModeColumnNames.length; i++) {
				((UpdateStatement) s).addSetValue(updateModeColumnNames[i], updateModeValues[i]);
			}
			((UpdateStatement) s).addWhere(new SQLExpressionBinary(SQLExpressionBinary.EQUAL, table.getColumn(COLUMN_NAME_GRAPH_ID), new SQLExpressionConstant(
					graphID)));
		} else {
			s = new DeleteStatement(table);
			((DeleteStatement) s).addWhere(new SQLExpressionBinary(SQLExpressionBinary.EQUAL, table.getColumn(COLUMN_NAME_GRAPH_ID), new SQLExpressionConstant(
					graphID)));
		}
		for (int i = 0; i < inputOperators.size(); i++) {
			SQLExpression op1;
			if (inputOperands1.get(i) instanceof String) {
				op1 = table.getColumn((String) inputOperands1.get(i));
			} else {
				op1 = new SQLExpressionConstant((Long) inputOperands1.get(i));
			}
			SQLExpression op2;
			if (inputOperands2.get(i) == null) {
				op2 = null;
			} else if (inputOperands2.get(i) instanceof String) {
				op2 = table.getColumn((String) inputOperands2.get(i));
			} else {
				op2 = new SQLExpressionConstant((Long) inputOperands2.get(i));
			}
			if (isDeleteMode) {
				if (op2 == null) {
					((DeleteStatement) s).addWhere(new SQLExpressionUnary(inputOperators.get(i), op1));
				} else {
					((DeleteStatement) s).addWhere(new SQLExpressionBinary(inputOperators.get(i), op1, op2));
				}
			} else {
				if (op2 == null) {
					((UpdateStatement) s).addWhere(new SQLExpressionUnary(inputOperators.get(i), op1));
				} else {
					((UpdateStatement) s).addWhere(new SQLExpressionBinary(inputOperators.get(i), op1, op2));
				}
			}
		}
		stmt.executeUpdate(s.getSQL());
	}

	/**
	 * Tries to drop old tables used by the network, as well as old meta table collection, then re-creates the meta
	 * tables.
	 */
	private void clearOldTables(Statement stmt) throws SQLException {
		try {
			ArrayList<String> internalTableNames = new ArrayList<String>();
			ArrayList<String> originalTableNames = new ArrayList<String>();
			ArrayList<Long> graphIDs = new ArrayList<Long>();

			// + META_A
			SelectStatementBasic s = new SelectStatementBasic();
			s.addFrom(tableMetaAlpha);
			s.addResult(tableMetaAlpha.getColumn("ID"));
			s.addResult(tableMetaAlpha.getColumn("AID"));
			ResultSet rs = stmt.executeQuery(s.getSQL());
			while (rs.next()) {
				int id = rs.getInt(1);
				// Every alpha node has an _AD table. Only alpha nodes with a parent (non-null AID)
				// also have an _AA table.
				internalTableNames.add("_AD" + id);
				rs.getInt(2);
				if (!rs.wasNull()) {
					internalTableNames.add("_AA" + id);
				}
			}
			rs.close();

			// + META_B
			s = new SelectStatementBasic();
			s.addFrom(tableMetaBeta);
			s.addResult(tableMetaBeta.getColumn("ID"));
			s.addResult(tableMetaBeta.getColumn("BID"));
			rs = stmt.executeQuery(s.getSQL());
			while (rs.next()) {
				int id = rs.getInt(1);
				// Every beta node has a _BA table. Only beta nodes with a left beta parent also
				// have a _BD table.
				internalTableNames.add("_BA" + id);
				rs.getInt(2);
				if (!rs.wasNull()) {
					internalTableNames.add("_BD" + id);
				}
			}
			rs.close();

			// + META_P
			s = new SelectStatementBasic();
			s.addFrom(tableMetaProduction);
			s.addResult(tableMetaProduction.getColumn("ID"));
			s.addResult(tableMetaProduction.getColumn("TABLENAME"));
			s.addResult(tableMetaProduction.getColumn("GID"));
			rs = stmt.executeQuery(s.getSQL());
			while (rs.next()) {
				int id = rs.getInt(1);
				// Every production node has _PA, _PD and _PT tables, and the original table it
				// wrote to is cleared as well.
				internalTableNames.add("_PA" + id);
				internalTableNames.add("_PD" + id);
				internalTableNames.add("_PT" + id);
				originalTableNames.add(rs.getString(2));
				graphIDs.add(rs.getLong(3));
				if (rs.wasNull()) {
					graphIDs.set(graphIDs.size() - 1, outputID);
				}
			}
			rs.close();

			// Drop all internal tables
			for (String name : internalTableNames) {
				try {
					// Each drop is tried on its own so that one missing table does not stop the
					// rest.
					stmt.executeUpdate(new Table(tPrefix + name).getDropSQL());
				} catch (SQLException e) {
				}
			}
			// Clean all original tables
			for (int i = 0; i < originalTableNames.size(); i++) {
				try {
					clearOriginalTable(originalTableNames.get(i), graphIDs.get(i), stmt);
				} catch (SQLException e) {
				}
			}
		} catch (SQLException e) {
			// In case if the table does not exist
		}
		// The meta tables are always dropped and re-created, even when reading them failed.
		metaTableCollection.dropTables(stmt, true);
		metaTableCollection.createTables(stmt);
	}

	/**
	 * Checks if the <code>ReteGraph</code> has been activated.
	 * 
	 * @return <code>true</code> if the <code>activate()</code> method has been called and the RETE network has
	 *         already been activated; <code>false</code> otherwise.
	 * @see #activate(Connection)
	 */
	public boolean isActivated() {
		return isActivated;
	}

	/**
	 * Informs the <code>ReteGraph</code> that some triples have been added to a particular original table.
	 * 
	 * @param tuple
	 *            Specifies the <code>Tuple</code> of which the corresponding database table received INSERT operation.
	 * @param data
	 *            List of added data.
	 * @param conn
	 *            Connection to the database.
	 * @throws SQLException
	 *             When a database access error occurs.
	 */
	public void addElements(TupleMapping tuple, long[][] data, Connection conn) throws SQLException {
		addElements(tuple, Arrays.asList(data).iterator(), conn);
	}

	/**
	 * {@link #addElements(TupleMapping tuple, long[][] data, Connection conn)}
	 * 
	 * @param tuple
	 *            the tuple
	 * @param data
	 *            the data
	 * @param conn
	 *            the connection
	 * @throws SQLException
	 *             the sQL exception
	 */
	public void addElements(TupleMapping tuple, Collection<long[]> data, Connection conn) throws SQLException {
		addElements(tuple, data.iterator(), conn);
	}

	/**
	 * {@link #addElements(TupleMapping tuple, long[][] data, Connection conn)}
	 * 
	 * @param tuple
	 *            the tuple
	 * @param data
	 *            the data
	 * @param conn
	 *            the connection
	 * @throws SQLException
	 *             the sQL exception
	 */
	public void addElements(TupleMapping tuple, Iterator<long[]> data, Connection conn) throws SQLException {
		if (!isActivated) {
			throw new SORRuntimeException("Cannot inform updates on an inactive RETE engine.");
		}
		boolean isAutoCommit = false;
		// Outside WAS, the delta inserts run in one transaction with autocommit off. Autocommit is
		// switched back on only if it was on before.
		if (!Config.isWAS()) {
			isAutoCommit = conn.getAutoCommit();
			conn.setAutoCommit(false);
		}
		Statement stmt = conn.createStatement();
		AlphaNodeOriginal originalNode = getAlphaNode(tuple, false, stmt);
		if (originalNode == null) {
			// case: not found
			stmt.close();
			if (!Config.isWAS() && isAutoCommit) {
				conn.setAutoCommit(true);
			}
			return;
		}
		// A tuple's own input graph IDs take precedence over the network's input graphs. Rows from
		// any other graph are ignored.
		long[] graphIDs = tuple.getInputGraphIDs() == null ? inputIDs : tuple.getInputGraphIDs();
		HashSet<Long> set = new HashSet<Long>();
		for (long id : graphIDs) {
			set.add(id);
		}
		long time = System.currentTimeMillis();
		while (data.hasNext()) {
			long[] elements = data.next();
			// the element after the tuple values is the graph ID
			if (set.contains(elements[tuple.getElementCount()])) {
				originalNode.addDelta(elements, stmt);
			}
		}
		if (!Config.isWAS() && isAutoCommit) {
			conn.commit();
			conn.setAutoCommit(true);
		}
		System.out.println("A" + originalNode.id + ": Add delta(single): " + (System.currentTimeMillis() - time) / 1000.0);
		// Propagation runs after the delta is committed, under the connection's restored
		// autocommit setting.
		originalNode.trigger(true, stmt);
		recursiveInference(true, stmt);
		stmt.close();
	}

	/**
	 * {@link #addElements(TupleMapping tuple, long[][] data, Connection conn)}
	 * 
	 * @param tuple
	 *            the tuple
	 * @param data
	 *            the data
	 * @param conn
	 *            the connection
	 * @throws SQLException
	 *             the sQL exception
	 */
	public void addElements(TupleMapping tuple, SelectStatement data, Connection conn) throws SQLException {
		if (!isActivated) {
			throw new SORRuntimeException("Cannot inform updates on an inactive RETE engine.");
		}
		Statement stmt = conn.createStatement();
		AlphaNodeOriginal originalNode = getAlphaNode(tuple, false, stmt);
		if (originalNode == null) {
			// case: not found
			stmt.close();
			return;
		}
		// The select statement is passed on unfiltered. No graph ID check or autocommit handling
		// is done for this form.
		originalNode.addDelta(data, stmt);
		originalNode.trigger(true, stmt);
		recursiveInference(true, stmt);
		stmt.close();
	}

	/**
	 * Informs the <code>ReteGraph</code> that some triples have been removed from a particular original table.
	 * 
	 * @param tuple
	 *            the tuple
	 * @param data
	 *            List of removed data.
	 * @param conn
	 *            the connection
	 * @throws SQLException
	 *             the sQL exception
	 */
	public void removeElements(TupleMapping tuple, long[][] data, Connection conn) throws SQLException {
		removeElements(tuple, Arrays.asList(data).iterator(), conn);
	}

	/**
	 * {@link #removeElements(TupleMapping tuple, long[][] data, Connection conn)}
	 * 
	 * @param tuple
	 *            the tuple
	 * @param data
	 *            the data
	 * @param conn
	 *            the connection
	 * @throws SQLException
	 *             the sQL exception
	 */
	public void removeElements(TupleMapping tuple, Collection<long[]> data, Connection conn) throws SQLException {
		removeElements(tuple, data.iterator(), conn);
	}

	/**
	 * {@link #removeElements(TupleMapping tuple, long[][] data, Connection conn)}
	 * 
	 * @param tuple
	 *            the tuple
	 * @param data
	 *            the data
	 * @param conn
	 *            the connection
	 * @throws SQLException
	 *             the sQL exception
	 */
	public void removeElements(TupleMapping tuple, Iterator<long[]> data, Connection conn) throws SQLException {
		if (!isActivated) {
			throw new SORRuntimeException("Cannot inform updates on an inactive RETE engine.");
		}
		boolean isAutoCommit = false;
		if (!Config.isWAS()) {
			isAutoCommit = conn.getAutoCommit();
			conn.setAutoCommit(false);
		}
		Statement stmt = conn.createStatement();
		AlphaNodeOriginal originalNode = getAlphaNode(tuple, false, stmt);
		if (originalNode == null) {
			// case: not found
			stmt.close();
			if (!Config.isWAS() && isAutoCommit) {
				conn.setAutoCommit(true);
			}
			return;
		}
		long[] graphIDs = tuple.getInputGraphIDs() == null ? inputIDs : tuple.getInputGraphIDs();
		HashSet<Long> set = new HashSet<Long>();
		for (long id : graphIDs) {
			set.add(id);
		}
		long time = System.currentTimeMillis();
		while (data.hasNext()) {
			long[] elements = data.next();
			// the element after the tuple values is the graph ID
			if (set.contains(elements[tuple.getElementCount()])) {
				originalNode.addDelta(elements, stmt);
			}
		}
		if (!Config.isWAS() && isAutoCommit) {
			conn.commit();
			conn.setAutoCommit(true);
		}
		System.out.println("A" + originalNode.id + ": Add delta(single): " + (System.currentTimeMillis() - time) / 1000.0);
		// The same delta mechanism is used, but the trigger and inference run in removal mode.
		originalNode.trigger(false, stmt);
		recursiveInference(false, stmt);
		stmt.close();
	}

	/**
	 * {@link #removeElements(TupleMapping tuple, long[][] data, Connection conn)}
	 * 
	 * @param tuple
	 *            the tuple
	 * @param data
	 *            the data
	 * @param conn
	 *            the connection
	 * @throws SQLException
	 *             the sQL exception
	 */
	public void removeElements(TupleMapping tuple, SelectStatement data, Connection conn) throws SQLException {
		if (!isActivated) {
			throw new SORRuntimeException("Cannot inform updates on an inactive RETE engine.");
		}
		Statement stmt = conn.createStatement();
		AlphaNodeOriginal originalNode = getAlphaNode(tuple, false, stmt);
		if (originalNode == null) {
			// case: not found
			return;
		}
		// As with addElements, the statement is used unfiltered and autocommit is left unchanged.
		originalNode.addDelta(data, stmt);
		originalNode.trigger(false, stmt);
		recursiveInference(false, stmt);
		stmt.close();
	}

	/**
	 * Drops the meta tables maintained by the RETE network.
	 * 
	 * @param conn
	 *            Connection to the database.
	 * @param isUpdateOriginalTables
	 *            Not used.
	 * @throws SQLException
	 */
	public void deleteAllTables(Connection conn, boolean isUpdateOriginalTables) throws SQLException {
		Statement stmt = conn.createStatement();
		// The meta tables are dropped through the table collection.
		metaTableCollection.dropTables(stmt, true);
		stmt.close();
	}

	/**
	 * Repeatedly applies the productions of all production nodes until none of them makes progress.
	 * 
	 * @param isPlus
	 *            whether elements are being added (<code>true</code>) or removed (<code>false</code>)
	 * @param stmt
	 *            Database statement.
	 * @throws SQLException
	 *             when a database access error occurs.
	 */
	void recursiveInference(boolean isPlus, Statement stmt) throws SQLException {
		int size = productionNodeMap.size();
		if (size == 0) {
			// when there is no rule
			return;
		}
		int count = 0;
		boolean isFound = true;
		// Passes repeat until `size` production nodes in a row report no progress. The counter
		// carries across passes. With 3 nodes: in pass 1, node 1 progresses and nodes 2 and 3 do
		// not (count 2). In pass 2, node 1 does not progress, count reaches 3 and the loop ends
		// without re-checking nodes 2 and 3.
		while (isFound) {
			isFound = false;
			for (Map.Entry<TupleMapping, ProductionNode> entry : productionNodeMap.entrySet()) {
				if (entry.getValue().applyProduction(isPlus, stmt)) {
					isFound = true;
					// New output rows are fed back into the original alpha node of the produced
					// tuple, so rules that read their own output see them in the next pass.
					getAlphaNode(entry.getKey(), false, stmt).trigger(isPlus, stmt);
					count = 0;
				} else {
					count++;
					if (count == size) {
						// We have searched for all P-nodes once, loop breaks.
						break;
					}
				}
			}
		}
	}

	/**
	 * Creates a <code>AlphaNodeOriginal</code> node corresponding to an original <code>Tuple</code>.
	 * 
	 * @param tuple
	 *            The <code>Tuple</code> that this node maps to.
	 * @param create
	 *            Whether to create a new node if the node does not exist.
	 * @param stmt
	 *            Database statement.
	 * @return The <code>AlphaNode</code>, or <code>null</code> if the node does not exist.
	 * @throws SQLException
	 *             When failed to create a new node.
	 */
	synchronized AlphaNodeOriginal getAlphaNode(TupleMapping tuple, boolean create, Statement stmt) throws SQLException {
		// An all-null binding of the tuple's length is the key of the original, unfiltered alpha
		// node.
		return (AlphaNodeOriginal) getAlphaNode(tuple, new Object[tuple.getElementCount()], create, stmt);
	}

	/**
	 * Creates a node of the network corresponding to an <code>AlphaNode</code> node. Returns the node from map if it
	 * already exists.
	 * 
	 * @param tuple
	 *            The <code>Tuple</code> that this node maps to.
	 * @param binding
	 *            Binding of variables in the <code>Tuple</code>.
	 * @param create
	 *            Whether to create a new node if the node does not exist.
	 * @param stmt
	 *            Database statement.
	 * @return The <code>AlphaNode</code>, or <code>null</code> if the node does not exist.
	 * @throws SQLException
	 *             When failed to create a new node.
	 */
	synchronized AlphaNode getAlphaNode(TupleMapping tuple, Object[] binding, boolean create, Statement stmt) throws SQLException {
		AlphaNodeKey key = new AlphaNodeKey(tuple, binding);
		AlphaNode node = alphaNodeMap.get(key);
		if (node == null && create) {
			if (key.isFiltered()) {
				// A filtered node always needs its original parent, which is created first if
				// missing.
				AlphaNodeOriginal parentNode = getAlphaNode(tuple, true, stmt);
				node = new AlphaNodeFiltered(getNextID(), this, key, parentNode);
			} else {
				node = new AlphaNodeOriginal(getNextID(), this, tuple);
			}
			// The node is registered only after its database tables are set up, so a failed setup
			// leaves no entry in the map.
			node.initDB(stmt);
			alphaNodeMap.put(key, node);
			return node;
		} else {
			return node;
		}
	}

	/**
	 * Creates a node of the network corresponding to a <code>BetaNode</code> node. Returns the node from map if it
	 * already exists.
	 * 
	 * @param lNode
	 *            The left parent node in the rete graph.
	 * @param rNode
	 *            The right parent node in the rete graph.
	 * @param binding
	 *            Binding of the node.
	 * @param distinctConstraints
	 *            the distinct constraints
	 * @param create
	 *            Whether to create a new node if the node does not exist.
	 * @param stmt
	 *            Database statement.
	 * @return The <code>BetaNode</code>, or <code>null</code> if the node does not exist.
	 * @throws SQLException
	 *             When failed to create a new node.
	 */
	synchronized BetaNode getBetaNode(BetaNode lNode, AlphaNode rNode, Object[] binding, int[][] distinctConstraints, boolean create, Statement stmt)
			throws SQLException {
		// Nodes with the same left parent, alpha parent, binding and distinct constraints are
		// shared between rules.
		BetaNodeKey key = new BetaNodeKey(lNode, rNode, binding, distinctConstraints);
		BetaNode node = betaNodeMap.get(key);
		if (node == null && create) {
			// Store a newly created node.
			node = new BetaNode(getNextID(), this, key);
			node.initDB(stmt);
			betaNodeMap.put(key, node);
			return node;
		} else {
			return node;
		}
	}

	/**
	 * Creates a node of the network corresponding to an <code>ProductionNode</code> node. Returns the node from map if
	 * it already exists.
	 * 
	 * @param tuple
	 *            the tuple
	 * @param create
	 *            Whether to create a new node if the node does not exist.
	 * @param stmt
	 *            Database statement.
	 * @return The <code>ProductionNode</code>, or <code>null</code> if the node does not exist.
	 * @throws SQLException
	 *             When failed to create a new node.
	 */
	synchronized ProductionNode getProductionNode(TupleMapping tuple, boolean create, Statement stmt) throws SQLException {
		// There is one production node per RHS tuple. Rules with the same RHS tuple share it
		// through separate links.
		ProductionNode node = productionNodeMap.get(tuple);
		if (node == null && create) {
			node = new ProductionNode(getNextID(), this, tuple);
			node.initDB(stmt);
			productionNodeMap.put(tuple, node);
			return node;
		} else {
			return node;
		}
	}

	/**
	 * Gets the user name of the connection, as read during activation.
	 * 
	 * @return The user name of this connection.
	 */
	String getUserName() {
		return userName;
	}

	/**
	 * Gets the next id. The new ID is used as the ID for the table suffix for every node added to the network.
	 * 
	 * @return the next id
	 */
	private synchronized int getNextID() {
		// One counter serves alpha, beta and production nodes, so an ID identifies a single node
		// across all meta tables.
		return lastID++;
	}

	/** All the graph IDs that will be used as the input for this rete graph. */
	private long[] inputIDs;

	/** The graph ID to which the data should be stored. */
	private long outputID;

	/** Indicates if output graph ID is also an input graph ID. */
	private boolean isRecursive;

	/** A prefix that will be used for all tables used in the rete network. */
	private String tPrefix;

	/** A list of operators for the input constraints. */
	private ArrayList<Integer> inputOperators = new ArrayList<Integer>();

	/** A list of first operands for the input constraints. */
	private ArrayList<Object> inputOperands1 = new ArrayList<Object>();

	/** A list of second operands for the input constraints. */
	private ArrayList<Object> inputOperands2 = new ArrayList<Object>();

	/**
	 * A map indicating the output value mapping. For column not in this map, the value will be the same as what are
	 * inferenced.
	 */
	private HashMap<String, SQLExpression> outputValueMap = new HashMap<String, SQLExpression>();

	/** Indicates whether in delete remove mode. */
	private boolean isDeleteMode = true;

	/** Update mode column names. */
	private String[] updateModeColumnNames;

	/** Update mode column values. */
	private SQLExpression[] updateModeValues;

	/** The user name of the connection. */
	private String userName;

	/** The map that saves all tuple mappings. This guarantees all elements mapping to a table are unique. */
	private HashMap<String, TupleMapping> tupleNameMap = new HashMap<String, TupleMapping>();

	/** The map that saves all rules. */
	private HashMap<String, ProductionRule> ruleMap = new HashMap<String, ProductionRule>();

	/** Indicates whether activated. */
	private boolean isActivated = false;

	/** Map for alpha nodes. */
	private HashMap<AlphaNodeKey, AlphaNode> alphaNodeMap = new HashMap<AlphaNodeKey, AlphaNode>();

	/** Map for BetaNode. */
	private HashMap<BetaNodeKey, BetaNode> betaNodeMap = new HashMap<BetaNodeKey, BetaNode>();

	/** Map for ProductionNode. */
	private HashMap<TupleMapping, ProductionNode> productionNodeMap = new HashMap<TupleMapping, ProductionNode>();

	/** The last ID to be assigned to a node. */
	private int lastID = 0;

	// Meta table definitions
	/** Alpha node definition, see initMetaTableCollection() for details. */
	Table tableMetaAlpha;
	/** Alpha node binding definition, see initMetaTableCollection() for details. */
	Table tableMetaAlphaBinding;
	/** Alpha node index information definition, see initMetaTableCollection() for details. */
	Table tableMetaAlphaIndex;
	/** Beta node definition, see initMetaTableCollection() for details. */
	Table tableMetaBeta;
	/** Beta node binding definition, see initMetaTableCollection() for details. */
	Table tableMetaBetaBinding;
	/** Beta node constraint definition, see initMetaTableCollection() for details. */
	Table tableMetaBetaConstraint;
	/** Production node definition, see initMetaTableCollection() for details. */
	Table tableMetaProduction;
	/** Production node link definition, see initMetaTableCollection() for details. */
	Table tableMetaProductionLink;
	/** List of tables used to save meta data. */
	TableCollection metaTableCollection;
}
