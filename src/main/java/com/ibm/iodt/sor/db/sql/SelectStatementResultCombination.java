/*
 * Combines several SELECT sub-queries into one query by joining their SQL with a keyword each
 * subclass supplies through getOperator, optionally followed by ALL. The first sub-query added
 * fixes the result names and types, and every later one must match both lists exactly. Dependent
 * tables are the union of the sub-queries' tables, and optimizing replaces each sub-query with its
 * optimized form in place.
 */
package com.ibm.iodt.sor.db.sql;

import com.ibm.iodt.sor.utils.SORRuntimeException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

public abstract class SelectStatementResultCombination extends SelectStatement {
	
	/**
	 * Sub-queries in the order added; this order is kept in the generated SQL.
	 */
	protected ArrayList<SelectStatement> queryList = new ArrayList<SelectStatement>();
	protected ArrayList<String> resultNameList = new ArrayList<String>();
	protected ArrayList<Integer> resultTypeList = new ArrayList<Integer>();
	/**
	 * When true, ALL follows each operator, e.g. UNION ALL.
	 */
	protected boolean isAll = false;
	
	protected abstract String getOperator();
	
	public void addSubQuery(SelectStatement query) {
		if (queryList.size() > 0) {
			// List equality is order-sensitive, so names a, b against b, a fail.
			if (!resultNameList.equals(query.getResultNameList()))
				throw new SORRuntimeException("Result name list doesn't match.");
			if (!resultTypeList.equals(query.getResultTypeList()))
				throw new SORRuntimeException("Result type list doesn't match.");
		} else {
			resultNameList.addAll(query.getResultNameList());
			resultTypeList.addAll(query.getResultTypeList());
		}
		
		queryList.add(query);
	}
	
	public void setAll(boolean isAll) { this.isAll = isAll; }
	
	@Override
	public String getSQL() {
		if (queryList.size() == 0) throw new SORRuntimeException("The SQL query is empty!");
		
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < queryList.size(); i++) {
			if (i > 0) {
				sb.append(getOperator());
				if (isAll) sb.append("ALL ");
			}
			// The first query stands bare: a derived table may not begin with "((".
			// A combined first query is read through a derived table so that it keeps its grouping.
			boolean nested = i == 0 && queryList.get(i) instanceof SelectStatementResultCombination;
			// Later sub-queries are always parenthesised, so two plain queries give Q1 UNION (Q2).
			sb.append(i > 0 ? "(" : nested ? "SELECT * FROM (" : "");
			sb.append(queryList.get(i).getSQL());
			sb.append(i > 0 ? ")" : nested ? ") AS COMBINED" : "");
		}
		
		return sb.toString();
	}

	@Override
	public Collection<CreatableTable> getDependentTables() {
		HashSet<CreatableTable> result = new HashSet<CreatableTable>();
		for (int i = 0; i < queryList.size(); i++)
			result.addAll(queryList.get(i).getDependentTables());
		
		return result;
	}

	@Override
	public List<String> getResultNameList() {
		return resultNameList;
	}

	@Override
	public List<Integer> getResultTypeList() {
		return resultTypeList;
	}

	@Override
	public SelectStatement optimize() {
		for (int i = 0; i < queryList.size(); i++)
			queryList.set(i, queryList.get(i).optimize());
		
		return this;
	}

}
