package com.ibm.iodt.sor.db.sql;

import com.ibm.iodt.sor.utils.SORRuntimeException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * This class is used to represent a normal SELECT query.
 */
public class SelectStatementBasic extends SelectStatement {
	
	/* Result expressions in the query */
	protected ArrayList<SQLExpression> resultList = new ArrayList<SQLExpression>();
	
	/* Names of each result expression */
	protected ArrayList<String> resultNameList = new ArrayList<String>();
	
	/* Result types of each result expression */
	protected ArrayList<Integer> resultTypeList = new ArrayList<Integer>();
	
	/* Tables referenced in SELECT FROM statement */
	protected ArrayList<AbstractTable> fromList = new ArrayList<AbstractTable>();
	
	/* A mapping from a table name referenced in FROM statement to a single table */
	protected HashMap<String, AbstractTableSingle> tableNameMap = new HashMap<String, AbstractTableSingle>();
	
	/* Where clause building blocks (use AND to connect to form the real WHERE clause) */
	protected ArrayList<SQLExpression> whereList = new ArrayList<SQLExpression>();
	
	/* ORDER BY clause building blocks (each with a flag indicating using ASC or DESC) */
	protected ArrayList<SQLExpression> orderByList = new ArrayList<SQLExpression>();
	
	/* ORDER BY building blocks with a list of ASC/DESC flags */
	protected ArrayList<Boolean> orderByIsAscendingList = new ArrayList<Boolean>();
	
	/* GROUP BY clause building blocks */
	protected ArrayList<SQLExpression> groupByList = new ArrayList<SQLExpression>();
	
	/* HAVING clause building blocks (use AND to connect to form the real HAVING clause */
	protected ArrayList<SQLExpression> havingList = new ArrayList<SQLExpression>();
	
	/* Should the output columns be distinct */
	protected boolean isDistinct = false;

	/**
	 * Gets the SQL-like string representation of this query
	 */
	@Override
	public String getSQL() {
		// Each clause is emitted only when its list is non-empty. WHERE and HAVING pieces are
		// joined with AND.
		StringBuffer sb = new StringBuffer();
		sb.append("SELECT ");
		if (isDistinct) sb.append("DISTINCT ");
		
		// An empty result list cannot form a SELECT, so it fails here instead of producing a
		// broken string.
		if (resultList.size() == 0) throw new SORRuntimeException("The result list is empty");
		for (int i = 0; i < resultList.size(); i++) {
			if (i > 0) sb.append(", ");
			SQLExpression ex = resultList.get(i);
			sb.append(ex.getSQL());
			// Each result is written as the expression followed by its name, e.g. "(-x) negx".
			sb.append(" ");
			sb.append(resultNameList.get(i));
		}
		
		sb.append(" FROM ");
		for (int i = 0; i < fromList.size(); i++) {
			if (i > 0) sb.append(", ");
			sb.append(fromList.get(i).getSQL());
		}
		
		if (whereList.size() > 0) {
			sb.append(" WHERE ");
			for (int i = 0; i < whereList.size(); i++) {
				if (i > 0) sb.append(" AND ");
				sb.append(whereList.get(i).getSQL());
			}
		}
		
		if (groupByList.size() > 0) {
			sb.append(" GROUP BY ");
			for (int i = 0; i < groupByList.size(); i++) {
				if (i > 0) sb.append(", ");
				sb.append(groupByList.get(i).getSQL());
			}
		}
		
		if (havingList.size() > 0) {
			sb.append(" HAVING ");
			for (int i = 0; i < havingList.size(); i++) {
				if (i > 0) sb.append(" AND ");
				sb.append(havingList.get(i).getSQL());
			}
		}
		
		if (orderByList.size() > 0) {
			sb.append(" ORDER BY ");
			for (int i = 0; i < orderByList.size(); i++) {
				if (i > 0) sb.append(", ");
				sb.append(orderByList.get(i).getSQL());
				// The flag list is parallel to orderByList; index i holds the direction for
				// expression i.
				sb.append(orderByIsAscendingList.get(i) ? " ASC" : " DESC");
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * Gets a collection of tables that reference by this query
	 */
	@Override
	public Collection<CreatableTable> getDependentTables() {
		// A HashSet drops duplicates when several pieces reference the same table.
		HashSet<CreatableTable> result = new HashSet<CreatableTable>();
		
		for (AbstractTable table : fromList) {
			// A creatable table in FROM is itself a dependency; any other table contributes the
			// tables it depends on.
			if (table instanceof CreatableTable)
				result.add((CreatableTable) table);
			else
				result.addAll(table.getDependentTables());
		}
		for (SQLExpression ex : whereList) {
			result.addAll(ex.getDependentTables());
		}
		
		return result;
	}

	/**
	 * Appends a result expression with the corresponding name to the result list.
	 * @param ex the result expression
	 * @param newName the name of the result
	 * @return this query itself (used for chaining invoking of methods)
	 */
	public SelectStatementBasic addResult(SQLExpression ex, String newName) {
		// Names are lower-cased before the duplicate check, so "Id" and "ID" collide.
		newName = newName.toLowerCase();
		if (resultNameList.contains(newName))
			throw new SORRuntimeException("Duplicated result column name detected in SELECT statement: " + newName);
		
		// Only expressions with bit 1 or bit 2 in their type code may be output; a code of 4 alone
		// is rejected.
		if ((ex.getResultType() & 3) == 0)
			throw new SORRuntimeException("Invalid result expression type");
		
		// The three lists stay parallel: index i in each describes the same result column.
		resultList.add(ex);
		resultNameList.add(newName);
		resultTypeList.add(ex.getResultType());
		
		return this;
	}

	/**
	 * Appends a result column to the result list and uses its name as the default output name.
	 * @param column the output column
	 * @return this query itself (used for chaining invoking of methods)
	 */
	public SelectStatementBasic addResult(Column column) {
		return addResult(column, column.getName());
	}
	
	/**
	 * Appends a result column to the result list. References to the column are table name and
	 * the column name.
	 * @param tableName the name of the table the output column is associated with
	 * @param columnName the name of the column to be output
	 * @return this query itself (used for chaining invoking of methods)
	 */
	public SelectStatementBasic addResult(String tableName, String columnName) {
		return addResult(tableName, columnName, columnName);
	}
	
	/**
	 * Appends a result column to the result list. The given column is identified by table name
	 * and the column name. Use the provided new name of the column to rename the original one.
	 * @param tableName the table name of the column to be output
	 * @param columnName the original name of the output column
	 * @param newName the name of the output column
	 * @return this query itself (used for chaining invoking of methods)
	 */
	public SelectStatementBasic addResult(String tableName, String columnName, String newName) {
		// The lookup uses tableName as given, with no case folding, against the names registered
		// by addFrom.
		AbstractTableSingle table = tableNameMap.get(tableName);
		if (table == null)
			throw new SORRuntimeException("Table name is not found: " + tableName);
		
		return addResult(table.getColumn(columnName), newName);
	}

	/**
	 * Adds a table to FROM clause using its default table name.
	 * @param table the table to be added
	 * @return this query itself (used for chaining invoking of methods)
	 */
	public SelectStatementBasic addFrom(AbstractTableSingle table) {
		// Each FROM table is registered under its name so addResult(tableName, ...) can resolve
		// it. Names must be unique within the query.
		if (tableNameMap.containsKey(table.getName()))
			throw new SORRuntimeException("Duplicated table name detected in select statement: " + table.getName());
		fromList.add(table);
		tableNameMap.put(table.getName(), table);
		
		return this;
	}

	/**
	 * Adds a table to FROM clause using the specified nickname name.
	 * @param table the table to be included
	 * @param nickname the nickname of the table
	 * @return this query itself (used for chaining invoking of methods)
	 */
	public SelectStatementBasic addFrom(CreatableTable table, String nickname) {
		return addFrom(new TableRenamed(nickname, table));
	}

	/**
	 * Adds a joined table list to the FROM clause.
	 * @param joinedTable the joined table list 
	 * @return this query itself (used for chaining invoking of methods)
	 */
	public SelectStatementBasic addFrom(JoinedTableList joinedTable) {
		// All names are checked before anything is added, so a clash leaves the query unchanged.
		for (Map.Entry<String, AbstractTableSingle> entry : joinedTable.getTableNameMap().entrySet()) {
			if (tableNameMap.containsKey(entry.getKey()))
				throw new SORRuntimeException("Duplicated table name detected in select statement: " + entry.getKey());
		}
		
		fromList.add(joinedTable);
		tableNameMap.putAll(joinedTable.getTableNameMap());
		
		return this;
	}
	
	/**
	 * Adds a result expression to the where list.
	 * @param ex the result expression to be included as part of the clause
	 * @return this query itself (used for chaining invoking of methods)
	 */
	public SelectStatementBasic addWhere(SQLExpression ex) {
		// WHERE pieces must have a type code of exactly 4, the code NOT, IS NULL and IS NOT NULL
		// produce.
		if (ex.getResultType() != 4)
			throw new SORRuntimeException("Invalid where clause expression type");
		
		whereList.add(ex);
		
		return this;
	}
	
	/**
	 * Adds an expression piece to the order by clause indicates whether it is ascending order or descending
	 * order.
	 * @param ex the ex represent the values used for ordering
	 * @param isAscending it is set in ascending order or not
	 * @return this query itself (used for chaining invoking of methods)
	 */
	public SelectStatementBasic addOrderBy(SQLExpression ex, boolean isAscending) {
		// Only a type code of exactly 4 is rejected here.
		if (ex.getResultType() == 4)
			throw new SORRuntimeException("Invalid order by clause expression type");
		
		// A constant sort key orders nothing, so it is dropped along with its direction, which
		// keeps both lists aligned.
		if (ex instanceof SQLExpressionConstant) return this;
		orderByList.add(ex);
		orderByIsAscendingList.add(isAscending);
		
		return this;
	}
	
	/**
	 * Adds an expression to the grouping expression list.
	 * @param ex the grouping expression to be added
	 * @return this query itself (used for chaining invoking of methods)
	 */
	public SelectStatementBasic addGroupBy(SQLExpression ex) {
		if (ex.getResultType() == 4)
			throw new SORRuntimeException("Invalid group by clause expression type");
		
		groupByList.add(ex);
		return this;
	}
	
	/**
	 * Adds an expression to the having clause.
	 * @param ex the expression to be added
	 * @return this query itself (used for chaining invoking of methods)
	 */
	public SelectStatementBasic addHaving(SQLExpression ex) {
		if (ex.getResultType() != 4)
			throw new SORRuntimeException("Invalid having clause expression type");
		
		havingList.add(ex);
		return this;
	}
	
	/**
	 * Gets a list of result column names.
	 * @return the result column names
	 */
	@Override
	public List<String> getResultNameList() {
		return resultNameList;
	}
	
	/**
	 * Gets the list of result column types.
	 * @return a list of result column type codes
	 * @see com.ibm.iodt.sor.db.sql.SelectStatement#getResultTypeList()
	 */
	@Override
	public List<Integer> getResultTypeList() {
		return resultTypeList;
	}

	/**
	 * Sets the output should be "distint" or not.
	 * @param isDistinct if the output should be distinct
	 */
	public void setDistinct(boolean isDistinct) {
		this.isDistinct = isDistinct;
	}

	/**
	 * Gets an optimized version of this query.
	 * @return the optimized version of this query
	 * @see com.ibm.iodt.sor.db.sql.SelectStatement#optimize()
	 */
	@Override
	public SelectStatement optimize() {
		// Each child is replaced by its optimized form; this query itself is mutated and returned.
		for (int i = 0; i < resultList.size(); i++)
			resultList.set(i, resultList.get(i).optimize());
		
		for (int i = 0; i < fromList.size(); i++)
			fromList.set(i, fromList.get(i).optimize());
		
		// Iterating from the end lets remove(i) run without shifting entries not yet visited. A
		// true constant is dropped and any other constant collapses the list to a single false.
		// For example, [a, TRUE, b] becomes [a, b] and [a, FALSE, b] becomes [FALSE]. If every
		// piece is true, the list empties and the WHERE clause is omitted.
		for (int i = whereList.size() - 1; i >= 0; i--) {
			SQLExpression exp = whereList.get(i).optimize();
			if (exp instanceof SQLExpressionConstant) {
				if (exp.getSQL().equals(new SQLExpressionConstant(true).getSQL()))
					whereList.remove(i);
				else {
					whereList.clear();
					whereList.add(new SQLExpressionConstant(false));
					break;
				}
			} else whereList.set(i, exp);
		}
		
		// HAVING is folded the same way as WHERE.
		for (int i = havingList.size() - 1; i >= 0; i--) {
			SQLExpression exp = havingList.get(i).optimize();
			if (exp instanceof SQLExpressionConstant) {
				if (exp.getSQL().equals(new SQLExpressionConstant(true).getSQL()))
					havingList.remove(i);
				else {
					havingList.clear();
					havingList.add(new SQLExpressionConstant(false));
					break;
				}
			} else havingList.set(i, exp);
		}
		
		return this;
	}

}
