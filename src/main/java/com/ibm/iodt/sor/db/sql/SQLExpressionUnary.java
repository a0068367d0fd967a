package com.ibm.iodt.sor.db.sql;

import com.ibm.iodt.sor.utils.SORRuntimeException;

import java.util.Collection;

/**
 * A unary SQL expression are built with operand and a unary operator.
 *
 */
public class SQLExpressionUnary extends SQLExpression {
	
	//Operator IDs supported: - (negative), NOT, IS NULL, IS NOT NULL, TO_STRING
	
	/* Negative "-" (only valid for numeric expressions) */
	public static final int NEGATIVE = 201;
	
	/* NOT (only valid for boolean expressions) */
	public static final int NOT = 202;
	
	/* IS NULL (boolean result) */
	public static final int IS_NULL = 203;
	
	/* IS NOT NULL (boolean result) */
	public static final int IS_NOT_NULL = 204;
	
	/* Convert a numeric expression to a string expression */
	public static final int TO_STRING = 205;
	
	/* The operator utilized in this expression */
	protected int operator;
	
	/* The expressions which the unary operator is applied on */
	protected SQLExpression ex;
	
	/* The result type code of this expression */
	protected int resultType;
	
	/**
	 * Creates a unary expression with an operator operand and the SQL expression it applies on
	 * @param operator the unary operator
	 * @param ex the operand expression (SQLExpression)
	 */
	public SQLExpressionUnary(int operator, SQLExpression ex) {
		this.operator = operator;
		this.ex = ex;
		
		// Each operator checks the operand's type bits and fixes the result type code here. A
		// mistyped operand is rejected at construction, so getSQL never has to check types.
		switch (operator) {
		case NEGATIVE:
			if ((ex.getResultType() & 1) == 0)
				throw new SORRuntimeException("Type mistake in bulding SQL expression.");
			resultType = 1;
			break;
			
		case NOT:
			if ((ex.getResultType() & 4) == 0)
				throw new SORRuntimeException("Type mistake in bulding SQL expression.");
			resultType = 4;
			break;
			
		case IS_NULL:
		case IS_NOT_NULL:
			// Accepts an operand with bit 1 or bit 2 set; an operand whose code has only bit 4 is
			// rejected.
			if ((ex.getResultType() & 3) == 0)
				throw new SORRuntimeException("Type mistake in bulding SQL expression.");
			resultType = 4;
			break;
			
		case TO_STRING:
			if ((ex.getResultType() & 1) == 0)
				throw new SORRuntimeException("Type mistake in bulding SQL expression.");
			resultType = 2;
			break;
			
		// Unknown operator IDs fail here, so the default branches in getSQL and optimize are
		// reached only if operator is changed after construction.
		default:
			throw new SORRuntimeException("Invalid operatod value: " + operator);
		}
	}

	/**
	 * Gets the SQL-like string representation of this expression.
	 */
	@Override
	public String getSQL() {
		switch (operator) {
		case NEGATIVE:
			return "(-" + ex.getSQL() + ")";
			
		case NOT:
			return "(NOT " + ex.getSQL() + ")";
			
		case IS_NULL:
			return "(" + ex.getSQL() + " IS NULL)";
			
		case IS_NOT_NULL:
			return "(" + ex.getSQL() + " IS NOT NULL)";
			
		case TO_STRING:
			return SQLUtils.getNumericToStringExpression(ex.getSQL());
			
		default:
			throw new SORRuntimeException("Unsupported operator ID: " + operator);
		}
	}

	/**
	 * Returns the expression result type.
	 * @return the expression result type code
	 */
	@Override
	public int getResultType() {
		return resultType;
	}
	
	/**
	 * Gets a collection of tables that reference by this expression
	 */
	@Override
	public Collection<CreatableTable> getDependentTables() {
		return ex.getDependentTables();
	}
	
	/**
	 * Gets the operator applied in this expression
	 * @return the operator applied
	 */
	public int getOperator() { return operator; }
	
	/**
	 * Gets the expression which this unary operator is applied on.
	 * @return the embedded expression.
	 */
	public SQLExpression getExpression() { return ex; }
	
	/**
	 * Gets an optimized version of this expression semantically equivalent to this expression
	 * @return the optimized expression 
	 * @see com.ibm.iodt.sor.db.sql.SQLExpression#optimize()
	 */
	@Override
	public SQLExpression optimize() {
		// The operand is replaced in place by its optimized form, so this object changes even when
		// it is returned as is.
		ex = ex.optimize();
		switch (operator) {
		case NEGATIVE:
			// A constant is folded by trying the integer parse first: "5" becomes -5 as a long,
			// "2.5" fails it and becomes -2.5, and a non-numeric constant falls through and is
			// kept.
			if (ex instanceof SQLExpressionConstant) {
				try {
					return new SQLExpressionConstant(-Long.parseLong(ex.getSQL()));
				} catch (NumberFormatException e) {
					// Not an integer constant, try a floating point value
				}
				try {
					return new SQLExpressionConstant(-Double.parseDouble(ex.getSQL()));
				} catch (NumberFormatException e) {
					// Not a numeric constant, keep the expression as is
				}
			}
			// Negating NULL stays NULL.
			if (ex instanceof SQLExpressionNull) return ex;
			break;
			
		case NOT:
			// Only the constant whose SQL equals that of false yields true; any other constant
			// yields false.
			if (ex instanceof SQLExpressionConstant)
				return new SQLExpressionConstant(ex.getSQL().equals(new SQLExpressionConstant(false).getSQL()));
			if (ex instanceof SQLExpressionNull) return ex;
			break;
			
		case IS_NULL:
			// A constant is never NULL, so IS NULL folds to false and IS NOT NULL to true; a NULL
			// operand gives the reverse.
			if (ex instanceof SQLExpressionConstant)
				return new SQLExpressionConstant(false);
			if (ex instanceof SQLExpressionNull)
				return new SQLExpressionConstant(true);
			break;
			
		case IS_NOT_NULL:
			if (ex instanceof SQLExpressionConstant)
				return new SQLExpressionConstant(true);
			if (ex instanceof SQLExpressionNull)
				return new SQLExpressionConstant(false);
			break;
			
		case TO_STRING:
			// A NULL operand becomes a NULL with type code 2, matching this expression's result
			// type.
			if (ex instanceof SQLExpressionNull) return new SQLExpressionNull(2);
			break;
			
		default:
			throw new SORRuntimeException("Unsupported operator ID: " + operator);
		}
		
		return this;
	}

}
