/*
 * Wraps one operand in COUNT, MIN or MAX and renders it as OPERATOR(operand), with count(*) built
 * by the no-argument constructor from an asterisk operand. The operator text is fixed at
 * construction, while the check on the operand's type happens only when SQL is generated.
 */
package com.ibm.iodt.sor.db.sql;

import com.ibm.iodt.sor.utils.SORRuntimeException;

import java.util.ArrayList;
import java.util.Collection;

public class SQLExpressionAggregate extends SQLExpression {
	/** Each aggregate expression has an operator */
	public static final int COUNT = 301;
	public static final int MIN  = 302;
	public static final int MAX = 303;
	
	protected int type;
	protected SQLExpression expression;
	protected String operator;
	
	public SQLExpressionAggregate(int type, SQLExpression expression) {
		this.type = type;
		// An unknown type code throws here, so an aggregate with an unsupported operator cannot be
		// built.
		operator = getOperatorString(this.type);
		this.expression = expression;
	}

	/**
	 * Constructs a count(*) statement returning a numeric value.
	 */
	public SQLExpressionAggregate() {
		this.type = COUNT;
		operator = getOperatorString(this.type);
		expression = new SQLExpressionAsterisk();
	}
	
	@Override
	public String getSQL() {
		// A boolean operand is refused only at this point, not in the constructor.
		if (expression.getResultType() == SQLExpression.TYPE_BOOLEAN) 
			throw new SORRuntimeException("Cannot put a boolean expression in an aggregate function.");
		StringBuffer sb = new StringBuffer();
		sb.append(operator);
		sb.append("(");
		sb.append(expression.getSQL());
		sb.append(")");
		return sb.toString();
	}

	@Override
	public int getResultType() {
		// COUNT is numeric whatever it counts; MIN and MAX take the operand's type, so MAX over a
		// string operand is a string.
		if (type == COUNT)
			return TYPE_NUMERIC;
		return expression.getResultType();
	}

	@Override
	public Collection<CreatableTable> getDependentTables() {
		return expression.getDependentTables();
	}
	
	@Override
	public SQLExpression optimize() {
	    expression = expression.optimize();
	    return this;
	}
	
	protected String getOperatorString(int operator) {
		switch (operator) {
		case COUNT: return "COUNT";
		case MIN: return "MIN";
		case MAX: return "MAX";
		default: throw new SORRuntimeException("Unexpected operator ID: " + operator);
		}
	}

	/**
	 * This expression is used by the constructor of count(*) aggregate.
	 *
	 */
	protected static class SQLExpressionAsterisk extends SQLExpression {

		@Override
		public String getSQL() {
			return "*";
		}

		@Override
		public int getResultType() {
			// The asterisk reports numeric and no tables, which lets count(*) pass the boolean
			// check in getSQL and add no dependencies.
			return SQLExpression.TYPE_NUMERIC;
		}
		
		@Override
		public Collection<CreatableTable> getDependentTables() {
			return new ArrayList<CreatableTable>();
		}
		
        @Override
        public SQLExpression optimize() {
            return this;
        }
	} 
    
	
}
