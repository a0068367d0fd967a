/*
 * Represents a two-operand SQL expression for arithmetic, comparison, string concatenation and
 * AND/OR, type-checked at construction and rendered in parenthesized infix form, with modulo and
 * concatenation delegated to SQLUtils. optimize first optimizes both operands, then folds nulls
 * and constants, and collapses a two-branch CASE compared with a constant back into one of its
 * WHEN conditions. It changes ex1 and ex2 in place and may return this object, a new one or an
 * existing sub-expression, so callers must use its return value.
 */
package com.ibm.iodt.sor.db.sql;

import com.ibm.iodt.sor.utils.SORRuntimeException;

import java.util.Collection;
import java.util.HashSet;

public class SQLExpressionBinary extends SQLExpression {
	/** Each binary expression has an operator */
	public static final int PLUS           = 101;
	public static final int MINUS          = 102;
	public static final int MULTIPLY       = 103;
	public static final int DIVIDE         = 104;
    public static final int MOD            = 105;
	public static final int EQUAL          = 106;
	public static final int NOT_EQUAL      = 107;
	public static final int GREATER_THAN   = 108;
	public static final int GREATER_OR_EQUAL = 109;
	public static final int LESSER_THAN    = 110;
	public static final int LESSER_OR_EQUAL = 111;
	public static final int CONCATENATE    = 112;
	public static final int AND = 113;
	public static final int OR = 114;

	protected int operator;
	protected String operatorString;
	protected SQLExpression ex1;
	protected SQLExpression ex2;
	protected int resultType;
	
    /**
     * Returns the comparison that is true exactly when the given one is false, e.g. GREATER_THAN
     * gives LESSER_OR_EQUAL; any non-comparison gives -1, which matches no operator ID.
     */
    public static int getComplementOperator(int operator) {
        switch (operator) {
        case EQUAL: return NOT_EQUAL;
        case NOT_EQUAL: return EQUAL;
        case GREATER_THAN: return LESSER_OR_EQUAL; 
        case GREATER_OR_EQUAL: return LESSER_THAN;
        case LESSER_THAN: return GREATER_OR_EQUAL;
        case LESSER_OR_EQUAL: return GREATER_THAN;
        default: return -1;
        }
    }
    
	/**
	 * Constructor
	 * @param operator int operator ID.
	 * @param ex1 
	 * @param ex2
	 */
	public SQLExpressionBinary(int operator, SQLExpression ex1, SQLExpression ex2) {
		this.operator = operator;
		this.ex1 = ex1;
		this.ex2 = ex2;
		// Called before the type switch, so an unknown operator ID throws here even though that
		// switch has no default case.
		operatorString = getOperatorString(operator);
		switch (operator) {
		case PLUS: case MINUS: case MULTIPLY: case DIVIDE: case MOD: 
			// Result types are bit flags, so ANDing both operand types with the wanted flag is
			// non-zero only if both can be that type; for example numeric 1 & string 2 & 1 is 0
			// and throws, while TYPE_UNKNOWN (7) passes every check.
			if ((ex1.getResultType() & ex2.getResultType() & SQLExpression.TYPE_NUMERIC) == 0) 
				throw new SORRuntimeException("Type mistake in bulding SQL expression.");
			resultType = SQLExpression.TYPE_NUMERIC;
			break;
		case EQUAL: case NOT_EQUAL: case GREATER_THAN: case GREATER_OR_EQUAL: case LESSER_THAN: case LESSER_OR_EQUAL: 
			// Comparisons accept two numerics or two strings, but a numeric against a string gives
			// 1 & 2 & 3 = 0 and throws.
			if ((ex1.getResultType() & ex2.getResultType() & (SQLExpression.TYPE_NUMERIC | SQLExpression.TYPE_STRING)) == 0) 
				throw new SORRuntimeException("Type mistake in bulding SQL expression.");
			resultType = SQLExpression.TYPE_BOOLEAN;
			break;
		case CONCATENATE:
			if ((ex1.getResultType() & ex2.getResultType() & SQLExpression.TYPE_STRING) == 0) 
				throw new SORRuntimeException("Type mistake in bulding SQL expression.");
			resultType = SQLExpression.TYPE_STRING;
			break;
		case AND: case OR:
			if ((ex1.getResultType() & ex2.getResultType() & SQLExpression.TYPE_BOOLEAN) == 0) 
				throw new SORRuntimeException("Type mistake in bulding SQL expression.");
			resultType = SQLExpression.TYPE_BOOLEAN;
			break;
		}
	}
	
	@Override
	public String getSQL() {
		if (operator == MOD)
			return SQLUtils.getModExpression(ex1.getSQL(), ex2.getSQL());
		if (operator == CONCATENATE)
			return SQLUtils.getStringConcatenateExpression(ex1.getSQL(), ex2.getSQL());
		// Example: PLUS over operands rendering as a and 1 gives "(a + 1)"; the parentheses keep
		// nesting correct without relying on operator precedence.
		return "(" + ex1.getSQL() + operatorString + ex2.getSQL() + ")";
	}
	
	protected static String getOperatorString(int operator) {
		switch (operator) {
		case PLUS: return " + ";
		case MINUS: return " - ";
		case MULTIPLY: return " * ";
		case DIVIDE: return " / ";
		case MOD: return " % ";
        case EQUAL: return " = ";
        case NOT_EQUAL: return " <> ";
        case GREATER_THAN: return " > ";
        case GREATER_OR_EQUAL: return " >= ";
        case LESSER_THAN: return " < ";
        case LESSER_OR_EQUAL: return " <= ";
        case CONCATENATE: return " || ";
        case AND: return " AND ";
        case OR: return " OR ";
		default: throw new SORRuntimeException("Unsupported operator ID: " + operator);
		}
	}

	@Override
	public int getResultType() {
		return resultType;
	}

	@Override
	public Collection<CreatableTable> getDependentTables() {
		HashSet<CreatableTable> result = new HashSet<CreatableTable>();
		result.addAll(ex1.getDependentTables());
		result.addAll(ex2.getDependentTables());
		return result;
	}

	public int getOperator() {
		return operator;
	}
	
	public SQLExpression getExpression1() {
		return ex1;
	}

	public SQLExpression getExpression2() {
		return ex2;
	}
    
    @Override
    public SQLExpression optimize() {
        // Operands are optimized first so the checks below see their folded forms.
        ex1 = ex1.optimize();
        ex2 = ex2.optimize();
        switch (operator) {
        case PLUS: case MINUS: case MULTIPLY: case DIVIDE: case MOD:
            // A null operand makes arithmetic null, and the replacement carries the numeric type
            // this expression had.
            if ((ex1 instanceof SQLExpressionNull) || (ex2 instanceof SQLExpressionNull))
                return new SQLExpressionNull(SQLExpression.TYPE_NUMERIC);
            break;
        case EQUAL: case NOT_EQUAL: case GREATER_THAN: case GREATER_OR_EQUAL: case LESSER_THAN: case LESSER_OR_EQUAL: 
            if ((ex1 instanceof SQLExpressionNull) || (ex2 instanceof SQLExpressionNull))
                return new SQLExpressionNull(SQLExpression.TYPE_BOOLEAN);
            if (operator == EQUAL || operator == NOT_EQUAL) {
                if ((ex1 instanceof SQLExpressionConstant) && (ex2 instanceof SQLExpressionConstant)) {
                    // Two constants are compared by their SQL text, and XOR with NOT_EQUAL flips
                    // the answer; for example 5 = 5 gives true and 5 <> 5 gives false.
                    return new SQLExpressionConstant(ex1.getSQL().equals(ex2.getSQL()) ^ 
                            (operator == NOT_EQUAL));
                }
                SQLExpression ex;
                // Moving a lone constant into ex2 lets the CASE check below test only one order;
                // this also changes the operand order getSQL writes, which = and <> do not depend
                // on.
                if ((ex1 instanceof SQLExpressionConstant) && !(ex2 instanceof SQLExpressionConstant)) {
                    ex = ex1;
                    ex1 = ex2;
                    ex2 = ex;
                }
                if (ex1 instanceof SQLExpressionCase && ex2 instanceof SQLExpressionConstant) {
                    SQLExpressionCase caseExp = (SQLExpressionCase) ex1;
                    String value = ex2.getSQL();
                    // Only a CASE with no operand, exactly two WHENs, no ELSE and constant THENs
                    // is rewritten.
                    if (caseExp.getWhenList().size() == 2  && caseExp.getOperand() == null && caseExp.getElseResult() == null
                            && caseExp.getThenList().get(0) instanceof SQLExpressionConstant && caseExp.getThenList().get(1) instanceof SQLExpressionConstant) {
                        // Look for complement operator
                        SQLExpression when1 = (SQLExpression) caseExp.getWhenList().get(0);
                        SQLExpression when2 = (SQLExpression) caseExp.getWhenList().get(1);
                        SQLExpressionConstant then1 = (SQLExpressionConstant) caseExp.getThenList().get(0);
                        SQLExpressionConstant then2 = (SQLExpressionConstant) caseExp.getThenList().get(1);
                        // Returns 1 if proper then result is at the position then[0], 2 if at then[1] and 0 if neither of them 
                        int target = 0; 
                        if (when1 instanceof SQLExpressionBinary && when2 instanceof SQLExpressionBinary) {
                            SQLExpressionBinary bin1 = (SQLExpressionBinary) when1;
                            SQLExpressionBinary bin2 = (SQLExpressionBinary) when2;
                            // The WHENs must be complementary comparisons over the very same
                            // operand objects, tested by reference, not by equal SQL text.
                            if (getComplementOperator(bin1.getOperator()) == bin2.getOperator() 
                                    && bin1.getExpression1() == bin2.getExpression1() && bin1.getExpression2() == bin2.getExpression2()) {
                                // Exactly one THEN must equal the compared constant; if both or
                                // neither do, target stays 0 and nothing is rewritten.
                                if (then1.getSQL().equals(value) && !then2.getSQL().equals(value))
                                    target = 1;
                                if (!then1.getSQL().equals(value) && then2.getSQL().equals(value)) 
                                    target = 2;
                            } 
                        } 
                        // This is the second accepted shape: one WHEN is the NOT of
                        // the very same object as the other WHEN.
                        if ((when1 instanceof SQLExpressionUnary) && (((SQLExpressionUnary) when1).getOperator() == SQLExpressionUnary.NOT) && (((SQLExpressionUnary) when1).getExpression() == when2) ||
                                (when2 instanceof SQLExpressionUnary) && (((SQLExpressionUnary) when2).getOperator() == SQLExpressionUnary.NOT) && (((SQLExpressionUnary) when2).getExpression() == when1)) {   
                            if (then1.getSQL().equals(value) && !then2.getSQL().equals(value))
                                target = 1;
                            if (!then1.getSQL().equals(value) && then2.getSQL().equals(value)) 
                                target = 2;
                        }
                        // Example: CASE WHEN x > y THEN 'a' WHEN x <= y THEN 'b' END = 'a' gives
                        // target 1 and returns x > y; with <> the target becomes 3 - 1 = 2 and x
                        // <= y is returned.
                        if (target != 0) {
                            if (operator == NOT_EQUAL)
                                target = 3 - target;
                            if (target == 1)
                                return when1;
                            else
                                return when2;
                        }
                    }
                }
            }
            break;
        case CONCATENATE: 
            if ((ex1 instanceof SQLExpressionNull) || (ex2 instanceof SQLExpressionNull))
                return new SQLExpressionNull(SQLExpression.TYPE_STRING);
            break;
        case AND: 
            // Any false constant makes AND false, detected by comparing SQL text with a fresh
            // false constant.
            if (ex1 instanceof SQLExpressionConstant && ex1.getSQL().equals(new SQLExpressionConstant(false).getSQL()) ||
                    ex2 instanceof SQLExpressionConstant && ex2.getSQL().equals(new SQLExpressionConstant(false).getSQL()))
                return new SQLExpressionConstant(false);
            // With no false constant present, a null paired with a constant or with another null
            // gives a boolean null.
            if (ex1 instanceof SQLExpressionNull && ex2 instanceof SQLExpressionConstant ||
                    ex1 instanceof SQLExpressionConstant && ex2 instanceof SQLExpressionNull ||
                    ex1 instanceof SQLExpressionNull && ex2 instanceof SQLExpressionNull)
                return new SQLExpressionNull(SQLExpression.TYPE_BOOLEAN);
            // Reached only when neither constant matched false, so both are taken as true.
            if (ex1 instanceof SQLExpressionConstant && ex2 instanceof SQLExpressionConstant)
                return new SQLExpressionConstant(true);
            break;
        case OR: 
            // OR mirrors AND: any true constant wins, then a null with a constant or null gives a
            // boolean null, and two constants that did not match true give false.
            if (ex1 instanceof SQLExpressionConstant && ex1.getSQL().equals(new SQLExpressionConstant(true).getSQL()) ||
                    ex2 instanceof SQLExpressionConstant && ex2.getSQL().equals(new SQLExpressionConstant(true).getSQL()))
                return new SQLExpressionConstant(true);
            if (ex1 instanceof SQLExpressionNull && ex2 instanceof SQLExpressionConstant ||
                    ex1 instanceof SQLExpressionConstant && ex2 instanceof SQLExpressionNull ||
                    ex1 instanceof SQLExpressionNull && ex2 instanceof SQLExpressionNull)
                return new SQLExpressionNull(SQLExpression.TYPE_BOOLEAN);
            if (ex1 instanceof SQLExpressionConstant && ex2 instanceof SQLExpressionConstant)
                return new SQLExpressionConstant(false);
            break;
        default:
            // Not reached for objects built by this constructor, since getOperatorString already
            // rejected other IDs.
            throw new SORRuntimeException("Unsupported operator ID: " + operator);
        }
        // No rule applied, so this object is returned with its operands replaced by their
        // optimized forms.
        return this;
    }
}
