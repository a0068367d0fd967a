/*
 * Builds a SQL CASE expression, either searched (no operand) or simple (an operand compared with
 * each WHEN value), and renders or simplifies it. Types are bit masks. Each added THEN or ELSE
 * result narrows resultType by bitwise AND, so only the bits shared by all results remain.
 * whenList and thenList are parallel lists filled together. getSQL emits the clauses in insertion
 * order. optimize first optimizes every child, then drops WHEN branches that are constant or NULL,
 * and may return a single branch or a NULL expression in place of this object.
 */
package com.ibm.iodt.sor.db.sql;

import com.ibm.iodt.sor.utils.SORRuntimeException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

public class SQLExpressionCase extends SQLExpression {
	
	/**
	 * Null for a searched CASE; otherwise its type mask decides which WHEN values are accepted.
	 */
	protected SQLExpression operand;
	/**
	 * Index i of whenList pairs with index i of thenList.
	 */
	protected ArrayList<SQLExpression> whenList = new ArrayList<SQLExpression>();
	protected ArrayList<SQLExpression> thenList = new ArrayList<SQLExpression>();
	protected SQLExpression elseResult;
	/**
	 * operandType is the mask a WHEN expression must overlap. resultType starts at 7 (bits 1, 2
	 * and 4) and shrinks as results are added; e.g. adding a result of type 2 leaves 2.
	 */
	protected int operandType, resultType;
	
	public SQLExpressionCase() {
		// With no operand, each WHEN expression must carry bit 4, the type SQLExpressionConstant
		// gives booleans.
		operandType = 4;
		resultType = 7;
	}

	public SQLExpressionCase(SQLExpression operand) {
		// Only operands with bit 1 or 2 (mask 3) are accepted, so an operand of type 4 alone is
		// rejected.
		if ((operand.getResultType()& 3)==0) {
			throw new SORRuntimeException("Invalid operand expression type");
		}
		this.operand = operand;
		this.operandType = operand.getResultType();
		resultType = 7;
	}
	
	public SQLExpressionCase addWhenClause(SQLExpression operand, SQLExpression result) {
		// Both checks run before either list changes, so a rejected clause leaves the lists
		// unchanged; each check needs only one shared bit, not equal types.
		if ((operand.getResultType()& operandType)==0) {
			throw new SORRuntimeException("Invalid when clause expression type");
		}
		if ((result.getResultType()& resultType)==0) {
			throw new SORRuntimeException("Then clause expression type does not match.");
		}
		// E.g. 7 & 1 = 1, after which a later result of type 2 fails the check above.
		resultType&=result.getResultType();
		whenList.add(operand);
		thenList.add(result);
		return this;
	}
	
	public SQLExpressionCase setElseResult(SQLExpression result) {
		if ((result.getResultType()& resultType)==0) {
			throw new SORRuntimeException("Else clause expression type does not match.");
		}
		resultType&=result.getResultType();
		this.elseResult = result;
		return this;
	}
	
	public String getSQL() {
		// With no WHEN clause no CASE keyword is emitted: the ELSE result stands alone, or a typed
		// NULL once the type is narrowed. A resultType still at 7 means no result was added, so no
		// NULL type can be chosen.
		if (whenList.size()==0) {
			if (elseResult!=null) return elseResult.getSQL();
			if (resultType==7) {
				throw new SORRuntimeException("The case expression is empty.");
			}
			return new SQLExpressionNull(resultType).getSQL(); 
		} else {
			StringBuffer sb = new StringBuffer();
			// Output is wrapped in parentheses, e.g. "(CASE x WHEN 1 THEN 'a' ELSE 'b' END)".
			sb.append("(CASE");
			if (operand!=null) {
				sb.append(" ");
				sb.append(operand.getSQL());
			}
			for (int i=0;i<whenList.size();i++) {
				sb.append(" WHEN ");
				sb.append(whenList.get(i).getSQL());
				sb.append(" THEN ");
				sb.append(thenList.get(i).getSQL());
			}
			if (elseResult!=null) {
				sb.append(" ELSE ");
				sb.append(elseResult.getSQL());
			}
			sb.append(" END)");
			return sb.toString();
		}
	}
	
	public int getResultType() {
		return resultType;
	}

	public Collection<CreatableTable> getDependentTables() {
		HashSet<CreatableTable> result = new HashSet<CreatableTable>();
		if (operand!=null) result.addAll(operand.getDependentTables());
		for (int i=0;i<whenList.size();i++) {
			result.addAll(whenList.get(i).getDependentTables());
			result.addAll(thenList.get(i).getDependentTables());
		}
		if (elseResult!=null) result.addAll(elseResult.getDependentTables());
		return result;
	}
	
	/**
	 * @return Returns the operand.
	 */
	public SQLExpression getOperand() {
		return operand;
	}
	/**
	 * @return Returns the whenList.
	 */
	public ArrayList<SQLExpression> getWhenList() {
		// Returns the live list, so edits through it skip the type checks in addWhenClause.
		return whenList;
	}
	/**
	 * @return Returns the thenList.
	 */
	public ArrayList<SQLExpression> getThenList() {
		return thenList;
	}
	/**
	 * @return Returns the elseResult.
	 */
	public SQLExpression getElseResult() {
		return elseResult;
	}

	/**
	 * Children are optimized first so the constant and NULL tests below see their simplified
	 * forms. The result may replace this object, so callers must use the returned expression.
	 */
	public SQLExpression optimize() {
		if (operand!=null) operand = operand.optimize();
		if (elseResult!=null) elseResult = elseResult.optimize();
		for (int i=0;i<whenList.size();i++) {
			whenList.set(i, whenList.get(i).optimize());
			thenList.set(i, thenList.get(i).optimize());
		}
		// judge is the SQL text a WHEN constant must equal to be certainly chosen. It is the TRUE
		// text for a searched CASE, or the operand's own text when the operand is a constant.
		String judge = null;
		if (operand==null) {
			judge = new SQLExpressionConstant(true).getSQL();
		} else if (operand instanceof SQLExpressionConstant) {
			judge = operand.getSQL();
		} else if (operand instanceof SQLExpressionNull) {
			// A NULL operand matches no WHEN value, so every branch is dropped and only ELSE or a
			// typed NULL remains.
			whenList.clear();
			thenList.clear();
		}
		if (judge!=null) {
			// Walks backwards so removals don't shift indexes not yet visited. A matching constant
			// makes every later branch and ELSE unreachable, so they are cut; if that branch is
			// first, its THEN value becomes the whole result.
			for (int i=whenList.size()-1;i>=0;i--) {
				SQLExpression exp = whenList.get(i);
				if (exp instanceof SQLExpressionNull) {
					whenList.remove(i);
					thenList.remove(i);
				} else if (exp instanceof SQLExpressionConstant) {
					if (exp.getSQL().equals(judge)) {
						if (i==0) return thenList.get(0);
						whenList.subList(i+1,whenList.size()).clear();
						thenList.subList(i+1,thenList.size()).clear();
						elseResult = null;
					} else {
						whenList.remove(i);
						thenList.remove(i);
					}
				}
			}
		}
		// Same empty-case rules as getSQL.
		if (whenList.size()==0) {
			if (elseResult!=null) return elseResult;
			if (resultType==7) {
				throw new SORRuntimeException("The case expression is empty.");
			}
			return new SQLExpressionNull(resultType); 
		}
		return this;
	}

}
