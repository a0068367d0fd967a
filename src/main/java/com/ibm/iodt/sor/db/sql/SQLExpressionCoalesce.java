package com.ibm.iodt.sor.db.sql;

import com.ibm.iodt.sor.utils.SORRuntimeException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Coalesce expression attached to the expression, calls upon SQL COALESCE expression.
 */
public class SQLExpressionCoalesce extends SQLExpression {
	
	protected ArrayList<SQLExpression> expList = new ArrayList<SQLExpression>();
	/**
	 * 7 means no type has been fixed yet. Each added expression narrows it by AND, and an
	 * expression sharing no bit with it is rejected.
	 */
	protected int resultType = 7;
	
/**
 * Empty constructor.
 */
public SQLExpressionCoalesce() { }
	
/**
 * Constructor of expression list.
 * @param expList See {@link #addExpressions(List)}.
 */
public SQLExpressionCoalesce(List<SQLExpression> expList) {
	addExpressions(expList);
}

/**
 * Constructor of expression array.
 * @param exps See {@link #addExpressions(SQLExpression[])}.
 */
public SQLExpressionCoalesce(SQLExpression[] exps) {
	addExpressions(exps);
}

/**
 * Adds an expression to this coalesce expression list.
 * @param exp The expression to be added.
 * @return Itself.
 * @throws SORRuntimeException if the result type does not match.
 */
public SQLExpressionCoalesce addExpression(SQLExpression exp) {
	if ((resultType & exp.getResultType())==0) {
		throw new SORRuntimeException("The result type of operand expressions does not match.");
	}
	expList.add(exp);
	resultType &= exp.getResultType();
	return this;
}

/**
 * Adds a list of expressions from a array.
 * @param exps The expressions to be added.
 * @throws SORRuntimeException if the result type does not match.
 */
public SQLExpressionCoalesce addExpressions(SQLExpression[] exps) {
	for (SQLExpression exp:exps) {
		addExpression(exp);
	}
	return this;
}

/**
 * Adds a list of expressions from a list.
 * @param expList The expressions to be added.
 * @throws SORRuntimeException if the result type does not match.
 */
public SQLExpressionCoalesce addExpressions(List<SQLExpression> expList) {
	for (Iterator<SQLExpression> i = expList.iterator();i.hasNext();) {
		SQLExpression exp = i.next();
		addExpression(exp);
	}
	return this;
}

/**
 * Returns the list of operand expressions.
 * @return The list of operand expressions.
 */
public List<SQLExpression> getExpressions() {
	return expList;
}

/* (non-Javadoc)
 * @see com.ibm.iodt.sor.db.sql.SQLExpression#getSQL()
 */
public String getSQL() {
	if (expList.size()==0) {
		throw new SORRuntimeException("The number of expressions cannot be zero.");
	} else if (expList.size()==1) {
		return expList.get(0).getSQL();
	} else {
		StringBuffer sb = new StringBuffer();
		sb.append("COALESCE(");
		for (int i=0;i<expList.size();i++) {
			if (i>0) sb.append(", ");
			sb.append(expList.get(i).getSQL());
		}
		sb.append(")");
		return sb.toString();
	}
}

/* (non-Javadoc)
 * @see com.ibm.iodt.sor.db.sql.SQLExpression#getResultType()
 */
public int getResultType() {
	// An empty list has no real type, because 7 is only the starting mask.
	if (expList.size()==0) {
		throw new SORRuntimeException("The number of expressions cannot be zero.");
	} else {
		return resultType;
	}
}

/* (non-Javadoc)
 * @see com.ibm.iodt.sor.db.sql.SQLExpression#getDependentTables()
 */
public Collection<CreatableTable> getDependentTables() {
	HashSet<CreatableTable> result = new HashSet<CreatableTable>();
	for (Iterator<SQLExpression> i=expList.iterator();i.hasNext();) {
		SQLExpression exp = i.next();
		result.addAll(exp.getDependentTables());
	}
	return result;
}

/* (non-Javadoc)
 * @see com.ibm.iodt.sor.db.sql.SQLExpression#optimize()
 */
public SQLExpression optimize() {
	// Walks backwards so removals do not shift unvisited indices. NULL operands are dropped. A
	// constant is never NULL after optimize, so operands after it are never reached and are cut.
	// For example, COALESCE(a, NULL, 5, b) becomes COALESCE(a, 5).
	for (int i=expList.size()-1;i>=0;i--) {
		SQLExpression exp = expList.get(i).optimize();
		if (exp instanceof SQLExpressionNull) {
			expList.remove(i);
		} else {
			expList.set(i, exp);
		}
		if (exp instanceof SQLExpressionConstant) {
			expList.subList(i+1,expList.size()).clear();
		}
	}
	// No operands left means the result is always NULL; one left needs no COALESCE.
	if (expList.size()==0) {
		return new SQLExpressionNull(resultType);
	} else if (expList.size()==1) {
		return expList.get(0);
	} else {
		return this;
	}
}

}
