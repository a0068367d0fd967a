/*
 * Builds a SQL IN predicate over one or more operand expressions, matched against either a list of
 * value expressions or a sub-query. Each operand's type is recorded in typeList at construction.
 * Later values or query columns must equal those types exactly, not merely share a bit. getSQL
 * renders the operands as a parenthesized tuple followed by IN, and the result type is always 4.
 * optimize replaces the children with their optimized forms and returns this object.
 */
package com.ibm.iodt.sor.db.sql;

import com.ibm.iodt.sor.utils.SORRuntimeException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class SQLExpressionIn extends SQLExpression {
	
	/**
	 * typeList holds the result type of each operand at the same index.
	 */
	protected ArrayList<SQLExpression> operandList = new ArrayList<SQLExpression>();
	protected ArrayList<SQLExpression> valueList = new ArrayList<SQLExpression>();
	/**
	 * When set, the predicate compares against the sub-query and valueList is not used.
	 */
	protected SelectStatement query;
	protected ArrayList<Integer> typeList = new ArrayList<Integer>();
	
	public SQLExpressionIn(SQLExpression[] operand) {
		for (SQLExpression exp:operand) {
			operandList.add(exp);
			typeList.add(Integer.valueOf(exp.getResultType()));
			// Only operands with bit 1 or 2 (mask 3) are accepted.
			if ((exp.getResultType()& 3)==0) {
				throw new SORRuntimeException("Invalid operand result type.");
			}
		}
	}
	
	public SQLExpressionIn(SQLExpression[] operand, SQLExpression[] values) {
		this(operand);
		// Value i is checked against operand i; if lengths differ only the shorter count is used,
		// e.g. 2 operands and 3 values keep 2 values.
		int size = operand.length<values.length?operand.length:values.length;
		for (int i=0;i<size;i++) {
			if (values[i].getResultType()!=typeList.get(i).intValue()) {
				throw new SORRuntimeException("The result type of the values and the operand does not match.");
			}
			valueList.add(values[i]);
		}
	}
	
	public SQLExpressionIn(SQLExpression[] operand, SelectStatement query) {
		this(operand);
		this.query = query;
		List<Integer> types = query.getResultTypeList();
		// The query must return one column per operand, each with exactly that operand's type.
		if (types.size()!=operand.length) {
			throw new SORRuntimeException("The column number in the query does not match the expression operand.");
		}
		int size = operand.length;
		for (int i=0;i<size;i++) {
			if (types.get(i).intValue()!=typeList.get(i).intValue()) {
				throw new SORRuntimeException("The result type of the sub-query and the operand does not match.");
			}
		}
	}
	
	/**
	 * Values are matched by position: the n-th value, counting those given to the constructor, is
	 * checked against the n-th operand. Adding more values than there are operands throws.
	 */
	public SQLExpressionIn addExpression(SQLExpression value) {
		if (query!=null) {
			throw new SORRuntimeException("Cannot add value expression to sub-query typed IN expression.");
		}
		int idx = valueList.size();
		if (idx+1>operandList.size()) {
			throw new SORRuntimeException("The column number in the query does not match the expression operand.");
		}
		if (value.getResultType()!=typeList.get(idx).intValue()) {
			throw new SORRuntimeException("The result type of the values and the operand does not match.");
		}
		valueList.add(value);
		return this;
	}

	/**
	 * Unlike addExpression, this checks only the first operand's type and sets no count limit, so
	 * repeated calls can list many candidates for that operand.
	 */
	public SQLExpressionIn addExpressionConstant(SQLExpressionConstant value) {
		if (query!=null) {
			throw new SORRuntimeException("Cannot add value expression to sub-query typed IN expression.");
		}
		if (value.getResultType()!=typeList.get(0).intValue()) {
			throw new SORRuntimeException("The result type of the values and the operand does not match.");
		}
		valueList.add(value);
		return this;
	}
	
	public String getSQL() {
		StringBuffer sb = new StringBuffer();
		sb.append("(");
		// Example output: "((a) IN (1, 2))" for one operand, or "((a, b) IN (SELECT ...))" with a
		// query.
		sb.append("(");
		for (int i=0;i<operandList.size();i++) {
			if (i>0) sb.append(", ");
			sb.append(operandList.get(i).getSQL());
		}
		sb.append(")");
		if (query==null) {
			// With no query and no values this returns FALSE "(0<>0)" instead of an empty "IN ()",
			// discarding the operand text built so far.
			if (valueList.size()==0) {
				return new SQLExpressionConstant(false).getSQL();
			} else {
				sb.append(" IN (");
				for (int i=0;i<valueList.size();i++) {
					if (i>0) sb.append(", ");
					sb.append(valueList.get(i).getSQL());
				}
				sb.append(")");				
			}
		} else {
			sb.append(" IN (");
			sb.append(query.getSQL());
			sb.append(")");				
		}
		sb.append(")");
		return sb.toString();
	}
	
	public int getResultType() {
		return 4;
	}

	public Collection<CreatableTable> getDependentTables() {
		HashSet<CreatableTable> result = new HashSet<CreatableTable>();
		for (Iterator<SQLExpression> i=operandList.iterator();i.hasNext();) {
			SQLExpression operand = i.next();
			result.addAll(operand.getDependentTables());
		}
		// With a query, its tables are used instead of those of the value list.
		if (query==null) {
			for (Iterator<SQLExpression> i=valueList.iterator();i.hasNext();) {
				SQLExpression value = i.next();
				result.addAll(value.getDependentTables());
			}
		} else {
			result.addAll(query.getDependentTables());
		}
		return result;
	}

	/* (non-Javadoc)
	 * @see com.ibm.iodt.sor.db.sql.SQLExpression#optimize()
	 */
	public SQLExpression optimize() {
		// No folding is done here: NULL operands or values stay in place, and the predicate itself
		// is never replaced.
		for (int i=0;i<operandList.size();i++) {
			operandList.set(i, operandList.get(i).optimize());
		}
		if (query==null) {
			for (int i=0;i<valueList.size();i++) {
				valueList.set(i, valueList.get(i).optimize());
			}
		} else {
			query = query.optimize();
		}
		return this;
	}	
	
	
}
