package com.ibm.iodt.sor.rete;

import com.ibm.iodt.sor.db.sql.AbstractTableSingle;
import com.ibm.iodt.sor.db.sql.Column;
import com.ibm.iodt.sor.db.sql.DatatypeFactory;
import com.ibm.iodt.sor.db.sql.DeleteStatement;
import com.ibm.iodt.sor.db.sql.Index;
import com.ibm.iodt.sor.db.sql.InsertStatementBasic;
import com.ibm.iodt.sor.db.sql.InsertStatementSubQuery;
import com.ibm.iodt.sor.db.sql.SQLExpression;
import com.ibm.iodt.sor.db.sql.SQLExpressionBinary;
import com.ibm.iodt.sor.db.sql.SQLExpressionConstant;
import com.ibm.iodt.sor.db.sql.SQLExpressionNull;
import com.ibm.iodt.sor.db.sql.SQLUtils;
import com.ibm.iodt.sor.db.sql.SelectStatement;
import com.ibm.iodt.sor.db.sql.SelectStatementBasic;
import com.ibm.iodt.sor.db.sql.Table;
import com.ibm.iodt.sor.db.sql.TableSubQuery;
import com.ibm.iodt.sor.utils.SORRuntimeException;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;

import org.apache.log4j.Logger;

/**
 * An AlphaNode corresponds to an original triple pattern in a rule.
 * 
 */
public class AlphaNodeOriginal extends AlphaNode {

	/**
	 * Logger for this class.
	 */
	private static Logger log = Logger.getLogger(AlphaNodeOriginal.class);

	/**
	 * Delta table (positive delta and negative delta) of this node.
	 */
	private Table deltaTable;

	/**
	 * Insert statements for delta table.
	 */
	private InsertStatementBasic stmtInsertDelta;

	/**
	 * Construct an alpha node.
	 * 
	 * @param id
	 *            ID of this node.
	 * @param graph
	 *            Rete graph that this alpha node belongs to.
	 * @param tuple
	 *            Tuple mapping, as part of the pattern that this alpha node
	 *            corresponds to.
	 */
	AlphaNodeOriginal(int id, ReteGraph graph, TupleMapping tuple) {
		// With all flags false, no index is built in advance.
		this(id, graph, tuple, new boolean[tuple.getElementCount()]);
	}

	/**
	 * Construct an alpha node with index built on specified attributes.
	 * 
	 * @param id
	 *            ID of this node.
	 * @param graph
	 *            Rete graph that this alpha node belongs to.
	 * @param tuple
	 *            Tuple mapping, as part of the pattern that this alpha node
	 *            corresponds to.
	 * @param indexExist
	 *            Whether an index should be build on the corresponding
	 *            attributes.
	 */
	AlphaNodeOriginal(int id, ReteGraph graph, TupleMapping tuple,
			boolean[] indexExist) {
		super(id, graph);
		this.tuple = tuple;

		// Expression for data table (subquery)
		SelectStatementBasic select = new SelectStatementBasic();
		// From
		select.addFrom(tuple.getTable());
		// Build tables
		deltaTable = new Table(graph.getTablePrefix() + "_AD" + id);
		// Both the data subquery and the delta table use the names E0..En, so a position maps to
		// the same column in each.
		for (int i = 0; i < tuple.getElementCount(); i++) {
			// Column in subquery/data tables
			select.addResult(tuple.getColumns()[i], "E" + i);
			// Column in delta table
			deltaTable.addColumn("E" + i, tuple.getDatatypes()[i], false);
		}
		// Column in subquery/data tables
		select.addResult(tuple.getTable().getColumn("graphid"), "G");
		// Column in delta table
		deltaTable.addColumn("G", DatatypeFactory.createBigInt(), false);
		// Where
		if (tuple.getInputGraphIDs() == null) {
			// Without explicit input graph IDs, the graph's default input constraints are used.
			graph.applyInputConstraints(select, tuple.getTable());
		} else {
			graph.applyInputConstraints(select, tuple.getTable(),
					tuple.getInputGraphIDs());
		}
		// Only data table is needed, the delta table is modified by SQL
		// statements
		dataTable = new TableSubQuery(graph.getTablePrefix() + "_AA" + id, select);

		// Get table columns
		dataColumns = new SQLExpression[tuple.getElementCount()];
		deltaColumns = new SQLExpression[tuple.getElementCount()];
		for (int i = 0; i < tuple.getElementCount(); i++) {
			dataColumns[i] = dataTable.getColumn("E" + i);
			deltaColumns[i] = deltaTable.getColumn("E" + i);
		}
		dataGIDColumn = dataTable.getColumn("G");
		deltaGIDColumn = deltaTable.getColumn("G");

		// Primary key and constraints for delta tables
		deltaTable.setPrimaryKey(deltaTable.getColumns().toArray(new Column[0]));

		// Other attributes
		columnCount = deltaColumns.length + 1;

		indexCount = new int[tuple.getElementCount()];
		indexes = new Index[tuple.getElementCount()];
		for (int i = 0; i < tuple.getElementCount(); i++) {
			if (indexExist[i]) {
				indexes[i] = new Index(deltaTable.getName() + "_E" + i,
						deltaTable, "E" + i);
				columnCount += 2;
			}
		}

		// Statements
		stmtInsertDelta = new InsertStatementBasic(deltaTable);
	}

	@Override
	AbstractTableSingle getTable(boolean isDelta) {
		if (isDelta) {
			return deltaTable;
		} else {
			return dataTable;
		}
	}

	@Override
	SQLExpression getColumn(boolean isDelta, int pos) {
		if (isDelta) {
			return deltaColumns[pos];
		} else {
			return dataColumns[pos];
		}
	}

	@Override
	SQLExpression getGraphIDColumn(boolean isDelta) {
		if (isDelta) {
			return deltaGIDColumn;
		} else {
			return dataGIDColumn;
		}
	}

	/**
	 * The data table is a view over the original table, so it is never treated as empty.
	 */
	@Override
	boolean isDataEmpty() {
		return false;
	}

	@Override
	void initDB(Statement stmt) throws SQLException {
		// The delta table starts empty, so both size counters start at zero.
		stmt.executeUpdate(deltaTable.getCreateSQL());
		deltaSizeNew = 0;
		deltaSizeOld = 0;
		SQLUtils.collectStatistics(graph.getUserName(), deltaTable, stmt);

		stmt.executeUpdate(new InsertStatementBasic(graph.tableMetaAlpha,
				new SQLExpressionConstant(id), new SQLExpressionConstant(tuple
						.getName()), new SQLExpressionNull(1)).getSQL());
	}

	@Override
	void cleanUp(Statement stmt) throws SQLException {
		// Drops the delta table and deletes this node's rows from both metadata tables.
		stmt.executeUpdate(deltaTable.getDropSQL());

		stmt.executeUpdate(new DeleteStatement(graph.tableMetaAlpha)
				.addWhere(
						new SQLExpressionBinary(SQLExpressionBinary.EQUAL,
								graph.tableMetaAlpha.getColumn("ID"),
								new SQLExpressionConstant(id))).getSQL());
		stmt.executeUpdate(new DeleteStatement(graph.tableMetaAlphaIndex)
				.addWhere(
						new SQLExpressionBinary(SQLExpressionBinary.EQUAL,
								graph.tableMetaAlphaIndex.getColumn("ID"),
								new SQLExpressionConstant(id))).getSQL());
	}

	void addIndex(int pos, Statement stmt) throws SQLException {
		// The count is incremented before the null check, so every call is counted. The index is
		// created only on the first reference, and only if it does not already exist.
		if ((indexCount[pos]++ == 0) && (indexes[pos] == null)) {
			indexes[pos] = new Index(deltaTable.getName() + "_E" + pos,
					deltaTable, "E" + pos);
			stmt.executeUpdate(indexes[pos].getCreateSQL());
			stmt.executeUpdate(new InsertStatementBasic(
					graph.tableMetaAlphaIndex, new SQLExpressionConstant(id),
					new SQLExpressionConstant(pos)).getSQL());
			columnCount += 2;
		}
	}

	void removeIndex(int pos, Statement stmt) throws SQLException {
		if (indexCount[pos] == 0) {
			throw new SORRuntimeException("Index for element " + pos
					+ " not exist.");
		}
		// The index is dropped only when the last reference is released. Unbalanced removes are
		// rejected above.
		if ((--indexCount[pos] == 0) && (indexes[pos] != null)) {
			stmt.executeUpdate(indexes[pos].getDropSQL());
			stmt.executeUpdate(new DeleteStatement(graph.tableMetaAlphaIndex)
					.addWhere(
							new SQLExpressionBinary(
									SQLExpressionBinary.EQUAL,
									graph.tableMetaAlphaIndex
											.getColumn("ID"),
									new SQLExpressionConstant(id)))
					.addWhere(
							new SQLExpressionBinary(
									SQLExpressionBinary.EQUAL,
									graph.tableMetaAlphaIndex
											.getColumn("POS"),
									new SQLExpressionConstant(pos))).getSQL());
			indexes[pos] = null;
			columnCount -= 2;
		}
	}

	/**
	 * Drops only indexes that hold no references, such as those requested through indexExist in
	 * the constructor.
	 */
	void clearIndex(Statement stmt) throws SQLException {
		for (int i = 0; i < tuple.getElementCount(); i++) {
			if ((indexCount[i] == 0) && (indexes[i] != null)) {
				stmt.executeUpdate(indexes[i].getDropSQL());
				stmt.executeUpdate(new DeleteStatement(graph.tableMetaAlphaIndex)
						.addWhere(
								new SQLExpressionBinary(
										SQLExpressionBinary.EQUAL,
										graph.tableMetaAlphaIndex.getColumn("ID"),
										new SQLExpressionConstant(id)))
						.addWhere(
								new SQLExpressionBinary(
										SQLExpressionBinary.EQUAL,
										graph.tableMetaAlphaIndex.getColumn("POS"),
										new SQLExpressionConstant(i))).getSQL());
				indexes[i] = null;
				columnCount -= 2;
			}
		}
	}

	@Override
	boolean isRemovable() {
		// The node can be removed only when it has no filtered alpha children and no beta
		// children.
		if (aChildren.isEmpty() && bChildren.isEmpty()) {
			return true;
		} else {
			return false;
		}
	}

	void addChild(AlphaNodeFiltered aChild) {
		// A HashSet returns false for a duplicate, so adding the same child twice is an error.
		if (!aChildren.add(aChild)) {
			throw new SORRuntimeException("Cannot add the same child twice.");
		}
	}

	void removeChild(AlphaNodeFiltered aChild) {
		// Removing a node that is not a child is treated as an error rather than ignored.
		if (!aChildren.remove(aChild)) {
			throw new SORRuntimeException(
					"The node to be removed is not one of the children nodes.");
		}
	}

	void addDelta(long[] data, Statement stmt) throws SQLException {
		// Expects one value per element followed by the graph ID, matching the delta column order
		// E0..En, G.
		if (data.length != tuple.getElementCount() + 1) {
			throw new SORRuntimeException(
					"The length of data does not match the tuple definition.");
		}
		for (int i = 0; i < data.length; i++) {
			stmtInsertDelta.setValue(i, data[i]);
		}
		// Only one insert statement exists per node, and its values are overwritten on each call.
		stmt.executeUpdate(stmtInsertDelta.getSQL());
		deltaSizeNew++;

		// Statistics are refreshed only when the delta grows past 1.5 times the size at the last
		// refresh plus 10. For example, from 0 the refresh happens at row 11, and from 11 it
		// happens at row 27. This avoids a statistics run on every insert.
		if (deltaSizeNew > (deltaSizeOld + deltaSizeOld / 2 + 10)) {
			SQLUtils.collectStatistics(graph.getUserName(), deltaTable, stmt);
			deltaSizeOld = deltaSizeNew;
		}
	}

	void addDelta(SelectStatement source, Statement stmt) throws SQLException {
		long time = System.currentTimeMillis();
		int result = stmt.executeUpdate(new InsertStatementSubQuery(deltaTable,
				source).getSQL());
		// The row count reported by the batch insert keeps the delta size current without running
		// a count query.
		deltaSizeNew += result;
		log.info("A" + id + ": Add delta(batch): "
				+ ((System.currentTimeMillis() - time) / 1000.0) + " ("
				+ result + ")");

		if (deltaSizeNew > (deltaSizeOld + deltaSizeOld / 2 + 10)) {
			SQLUtils.collectStatistics(graph.getUserName(), deltaTable, stmt);
			deltaSizeOld = deltaSizeNew;
		}
	}

	void trigger(boolean isPlus, Statement stmt) throws SQLException {
		// An empty delta skips the children, the delete and the statistics run.
		if (deltaSizeNew == 0) {
			return;
		}

		// Trigger all children
		for (BetaNode bChild : bChildren) {
			// Children read this node's delta table, so all of them must be triggered before the
			// delta is cleared below.
			bChild.triggerAlpha(isPlus, stmt);
		}
		for (AlphaNodeFiltered aChild : aChildren) {
			aChild.trigger(isPlus, stmt);
		}

		// Delete all tuples in delta tables
		if (deltaSizeNew * columnCount > 150000) {
			long time = System.currentTimeMillis();
			stmt.executeUpdate(deltaTable.getDropSQL());
			stmt.executeUpdate(deltaTable.getCreateSQL());
			// Dropping the table also drops its indexes, so every non-null index must be created
			// again.
			for (Index index : indexes) {
				if (index != null) { // Null if no index on this element
					stmt.executeUpdate(index.getCreateSQL());
				}
			}
			log.info("A" + id + ": Delete delta: "
					+ ((System.currentTimeMillis() - time) / 1000.0) + " (drop)");
		} else {
			long time = System.currentTimeMillis();
			stmt.executeUpdate(new DeleteStatement(deltaTable).getSQL());
			log.info("A" + id + ": Delete delta: "
					+ ((System.currentTimeMillis() - time) / 1000.0) + " ("
					+ deltaSizeNew + ")");
		}
		// Counters restart at zero so the growth threshold in addDelta starts again from an empty
		// table.
		SQLUtils.collectStatistics(graph.getUserName(), deltaTable, stmt);
		deltaSizeNew = 0;
		deltaSizeOld = 0;
	}

	/**
	 * Type and order of data columns are the same as delta tables. Columns are
	 * named as E0, E1, ..., En.
	 */

	/**
	 * Filtered alpha nodes that are children of this node.
	 */
	private HashSet<AlphaNodeFiltered> aChildren = new HashSet<AlphaNodeFiltered>();

	/**
	 * Data table in alpha node memory, as subquery on original table.
	 */
	private TableSubQuery dataTable;

	/**
	 * Delta table size, previously collected statistics.
	 */
	private int deltaSizeOld;

	/**
	 * Delta table size, after any insertion or deletion.
	 */
	private int deltaSizeNew;

	/**
	 * Number of columns in the delta table, each index counted as two more.
	 * Used to determine whether to use DROP TABLE instead of DELETE.
	 */
	private int columnCount;

	/**
	 * Data columns in alpha node memory.
	 */
	private SQLExpression[] dataColumns;

	/**
	 * Data columns in delta table.
	 */
	private SQLExpression[] deltaColumns;

	/**
	 * Graph ID column in alpha node memory.
	 */
	private SQLExpression dataGIDColumn;

	/**
	 * Graph ID column in delta table.
	 */
	private SQLExpression deltaGIDColumn;

	/**
	 * Number of indexes for each element.
	 */
	private int[] indexCount;

	/**
	 * Indexes.
	 */
	private Index[] indexes;
}
