package com.ibm.iodt.sor.db.sql;

import com.ibm.iodt.sor.utils.SORRuntimeException;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * The TableCollection class represents an unordered table collection. It
 * maintains a set of tables in the collection and supports topological sorting
 * on them.
 * 
 * In a table collection each table has a unique index. The indexing starts with
 * 0 and continues incrementally as new tables are added into the collection.
 */
public class TableCollection {

	/**
	 * Tables in dependence order after sortTables; the order is otherwise the order of insertion.
	 * This list object is replaced on every sort.
	 */
	protected ArrayList<CreatableTable> tableList = new ArrayList<CreatableTable>();
	/**
	 * Maps each table to its current position in tableList. It must be rebuilt whenever tableList
	 * is reordered, because processTable uses these positions to index flag.
	 */
	protected HashMap<CreatableTable, Integer> tableIndexMap = new HashMap<CreatableTable, Integer>();
	protected ArrayList<Index> indexList = new ArrayList<Index>();
	/**
	 * One namespace is shared by tables and indexes, so an index may not reuse a table's name.
	 */
	protected HashSet<String> nameSet = new HashSet<String>();
	protected boolean modified = false;

	/**
	 * Per-position visit state during a sort: 0 means not yet visited, then STATE_IN_PROCESSING,
	 * then STATE_FINISHED.
	 */
	protected byte[] flag;

	protected ArrayList<CreatableTable> tempList;

	/**
	 * Clean up all contents of the collection.
	 */
	public void clear() {
		tableList.clear();
		tableIndexMap.clear();
		indexList.clear();
		nameSet.clear();
		modified = false;
	}

	/**
	 * Insert a table into the collection.
	 */
	public TableCollection addTable(CreatableTable table) {
		// The check runs before any state changes, so a duplicate leaves the collection untouched.
		if (nameSet.contains(table.getName())) {
			throw new SORRuntimeException(
					"Duplicated table name detected: " + table.getName());
		}
		// The position is read before the add, so the first table gets 0, the next 1, and so on.
		tableIndexMap.put(table, tableList.size());
		tableList.add(table);
		nameSet.add(table.getName());
		modified = true;
		return this;
	}

	/**
	 * Insert an index into the collection.
	 */
	public TableCollection addIndex(Index index) {
		if (nameSet.contains(index.getName())) {
			throw new SORRuntimeException(
					"Duplicated index name detected: " + index.getName());
		}
		// Indexes are not sorted, so adding one does not set modified.
		indexList.add(index);
		nameSet.add(index.getName());
		return this;
	}

	/**
	 * Return a ordered list of tables. If isAscending is true, then tables are
	 * ordered in inverse dependence ordering, otherwise the list is ordered in
	 * the dependence ordering.
	 */
	public List<Table> getTableList(boolean isAscending) {
		sortTables();
		ArrayList<Table> result = new ArrayList<Table>(tableList.size());
		// Ascending puts each table after the tables it depends on. Entries that are not Table
		// instances, such as views, are left out of the result in both directions.
		if (isAscending) {
			for (int i = 0; i < tableList.size(); i++) {
				if (tableList.get(i) instanceof Table)
					result.add((Table) tableList.get(i));
			}
		} else {
			for (int i = tableList.size() - 1; i >= 0; i--) {
				if (tableList.get(i) instanceof Table)
					result.add((Table) tableList.get(i));
			}
		}
		return result;
	}

	/**
	 * Generate SQLs to create all tables in the collection in ascending order.
	 */
	public List<String> getCreateTableSQLs() {
		sortTables();
		ArrayList<String> result = new ArrayList<String>(
				tableList.size() + indexList.size());
		// Tables and views are emitted in dependence order, so anything referenced is created
		// first. Indexes follow all tables, in insertion order.
		for (CreatableTable table : tableList) {
			result.add(table.getCreateSQL());
		}
		for (Index index : indexList) {
			result.add(index.getCreateSQL());
		}
		return result;
	}

	/**
	 * Generate SQLs to drop all tables in the collection in descending order.
	 */
	public List<String> getDropTableSQLs() {
		sortTables();
		ArrayList<String> result = new ArrayList<String>(tableList.size());
		// Reverse order drops dependents before the tables they reference.
		for (int i = tableList.size() - 1; i >= 0; i--) {
			result.add(tableList.get(i).getDropSQL());
		}
		return result;
	}

	/**
	 * Generate SQLs to drop all indexes in the collection in descending order.
	 */
	public List<String> getDropIndexSQLs() {
		sortTables();
		ArrayList<String> result = new ArrayList<String>(indexList.size());
		for (int i = indexList.size() - 1; i >= 0; i--) {
			result.add(indexList.get(i).getDropSQL());
		}
		return result;
	}

	/**
	 * Create all tables in the collection with the specified Statement object.
	 */
	public void createTables(Statement stmt) throws SQLException {
		for (String sql : getCreateTableSQLs()) {
			System.out.println(sql);
			stmt.executeUpdate(sql);
		}
	}

	/**
	 * Drop all tables in the collection with the specified Statement object.
	 * 
	 * If ignoreExceptions is true, then all SQL exceptions for not found table
	 * are ignored. All other SQL exceptions will be thrown normally.
	 */
	public void dropTables(Statement stmt, boolean ignoreExceptions)
			throws SQLException {
		for (String sql : getDropTableSQLs()) {
			try {
				stmt.executeUpdate(sql);
			} catch (SQLException e) {
				// Only a classification of 146 is skipped, and only when ignoreExceptions is true.
				// Any other failure stops the loop, and earlier drops stay executed.
				if (ignoreExceptions
						&& SQLUtils.classifySQLException(e) == 146) {
					continue;
				}
				throw e;
			}
		}
	}

	/**
	 * Drop all indexes in the collection with the specified Statement object.
	 * 
	 * If ignoreExceptions is true, then all SQL exceptions for not found table
	 * are ignored. All other SQL exceptions will be thrown normally.
	 */
	public void dropIndex(Statement stmt, boolean ignoreExceptions)
			throws SQLException {
		for (String sql : getDropIndexSQLs()) {
			try {
				System.out.println(sql);
				stmt.executeUpdate(sql);
			} catch (SQLException e) {
				if (ignoreExceptions
						&& SQLUtils.classifySQLException(e) == 146) {
					continue;
				}
				throw e;
			}
		}
	}

	/*
	 * States for flag
	 */
	private static final byte STATE_IN_PROCESSING = 1;
	private static final byte STATE_FINISHED = 2;

	// The following methods implement the topological sort algorithm.

	protected synchronized void sortTables() {
		if (!modified) {
			return;
		}
		// Visit states are indexed by the table's position in the current tableList.
		flag = new byte[tableList.size()];
		tempList = new ArrayList<CreatableTable>(tableList.size());

		for (int i = 0; i < tableList.size(); i++) {
			if (flag[i] == 0) {
				// Each unvisited table starts a depth-first walk. A table reached as a dependency
				// earlier is already finished and is skipped here.
				processTable(tableList.get(i), i);
			}
		}

		flag = null;
		// tempList now holds every table, each listed after all of its dependencies.
		tableList = tempList;

		// Positions changed, so the index map is realigned with the new list.
		for (int i = 0; i < tableList.size(); i++) {
			tableIndexMap.put(tableList.get(i), i);
		}
	}

	/**
	 * Depth-first visit. Recursion depth can reach the length of the longest dependency chain.
	 */
	protected void processTable(CreatableTable table, int index) {
		flag[index] = STATE_IN_PROCESSING;

		for (CreatableTable t : table.getDependentTables()) {
			Integer indexObj = tableIndexMap.get(t);
			if (indexObj == null) {
				// Every dependency must already be in the collection; otherwise the sort fails.
				throw new SORRuntimeException("Table " + t.getName()
						+ " is referenced by table " + table.getName()
						+ " but is not contained in the table collection.");
			} else {
				if (flag[indexObj] == 0) {
					processTable(t, indexObj);
				} else if (flag[indexObj] == STATE_IN_PROCESSING) {
					// Reaching a table still in processing means it lies on the current path, so
					// the dependencies form a cycle.
					throw new SORRuntimeException(
							"Cyclic dependence detented in the table collection.");
				}
			}
		}
		// Added only after all its dependencies, which gives the topological order.
		tempList.add(table);
		flag[index] = STATE_FINISHED;
	}

}
