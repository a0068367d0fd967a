/*
 * Holds a literal as ready-made SQL text plus a type code. The code is 1 for int, long, float and
 * double, 2 for strings quoted by SQLUtils, and 4 for booleans written as "(0=0)" or "(0<>0)". The
 * setValue overloads replace the text only when their kind matches the type set by the
 * constructor. setNull swaps in the typed NULL text and flags the constant, and optimize turns a
 * flagged constant into an SQLExpressionNull.
 */
package com.ibm.iodt.sor.db.sql;

import com.ibm.iodt.sor.utils.Config;
import com.ibm.iodt.sor.utils.SORRuntimeException;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Embodiment of a SQL expression constant.
 */
public class SQLExpressionConstant extends SQLExpression {
	
	protected String sql;
	protected int resultType;
	/**
	 * Set only by setNull; each setValue clears it.
	 */
	protected boolean nullFlag = false;
	
	/**
	 * Constructs a numeric constant expression.
	 */
	public SQLExpressionConstant(int value) {
		sql = String.valueOf(value);
		resultType = 1;
	}

	public SQLExpressionConstant(long value) {
		sql = String.valueOf(value);
		resultType = 1;
	}

	public SQLExpressionConstant(float value) {
		sql = String.valueOf(value);
		resultType = 1;
	}

	public SQLExpressionConstant(double value) {
		sql = String.valueOf(value);
		resultType = 1;
	}

	public SQLExpressionConstant(String value) {
		sql = SQLUtils.getSQLStringConstant(value);
		resultType = 2;
	}

	public SQLExpressionConstant(boolean value) {
		sql = value?"(0=0)":"(0<>0)";
		resultType = 4;
	}

	public void setValue(int value) {
		// The type is fixed by the constructor: an int constant accepts setValue(long), but
		// setValue("x") throws.
		if (resultType!=1) 
			throw new SORRuntimeException("Cannot change constant value type.");
		sql = String.valueOf(value);
		nullFlag = false;
	}

	public void setValue(long value) {
		if (resultType!=1) 
			throw new SORRuntimeException("Cannot change constant value type.");
		sql = String.valueOf(value);
		nullFlag = false;
	}

	public void setValue(float value) {
		if (resultType!=1) 
			throw new SORRuntimeException("Cannot change constant value type.");
		sql = String.valueOf(value);
		nullFlag = false;
	}

	public void setValue(double value) {
		if (resultType!=1) 
			throw new SORRuntimeException("Cannot change constant value type.");
		sql = String.valueOf(value);
		nullFlag = false;
	}

	public void setValue(String value) {
		if (resultType!=2) 
			throw new SORRuntimeException("Cannot change constant value type.");
		sql = SQLUtils.getSQLStringConstant(value);
		nullFlag = false;
	}

	public void setValue(boolean value) {
		if (resultType!=4) 
			throw new SORRuntimeException("Cannot change constant value type.");
		sql = value?"(0=0)":"(0<>0)";
		nullFlag = false;
	}

	public void setNull() {
		nullFlag = true;
		// The text already becomes NULL here, so getSQL yields NULL even before optimize runs.
		sql = new SQLExpressionNull(resultType).getSQL();
	}

	public boolean isNull() {
		return nullFlag;
	}

	/**
	 * Replaces the text with a numbered placeholder, e.g. index 3 gives "?3", or "(?3=1)" for
	 * booleans so the text stays a condition. nullFlag is left unchanged.
	 */
	void setQuestionMark(int index) {
		if (resultType==4) {
			sql = "(?"+index+"=1)";
		} else {
			sql = "?"+index;
		}
	}
	
	public String getSQL() {
		return sql;
	}

	public int getResultType() {
		return resultType;
	}

	/* (non-Javadoc)
	 * @see com.ibm.iodt.sor.db.sql.SQLExpression#getDependentTables()
	 */
	public Collection<CreatableTable> getDependentTables() {
		return new ArrayList<CreatableTable>();
	}

	/* (non-Javadoc)
	 * @see com.ibm.iodt.sor.db.sql.SQLExpression#optimize()
	 */
	public SQLExpression optimize() {
		// When Config reports database type 3, an empty string literal '' is also turned into a
		// string-typed NULL.
		if ((nullFlag)||
			((Config.getDatabaseType()==3)&&
			 (sql.equals("''")))) {
			return new SQLExpressionNull(resultType);
		}
		return this;
	}

}
