package com.ibm.iodt.sor.query;

import com.ibm.iodt.sor.utils.SORRuntimeException;

import java.util.ArrayList;
import java.util.List;

/**
 * This is an abstract class for nary operator expressions (e.g. ConditionalExpression) 
 * which contains consecutive operands and operators in the expression tree. 
 *   
 */
abstract public class ConsecutiveExpression extends Expression {
	/**
	 * Set to true whenever an operand is appended.
	 */
	protected boolean isChanged = true;
	
	protected List<Expression> expList  = new ArrayList<Expression>();
	/**
	 * Kept parallel to expList: opList.get(i) is the operator placed before operand i, so entry 0
	 * is only a placeholder for the first operand.
	 */
	protected List<Integer> opList		= new ArrayList<Integer>();
	
	/**
	 * Add a new Expression into the expression chain. An invalid operator 
	 * (other than for the first operand) causes a SORRuntimeException.  
	 * Note that, the chain may look like 
	 * <BR>
	 * operand [operator operand]+
	 * <BR><BR>
	 * where each operand is a valid Expression.
	 * <BR><BR>
	 * In other words, any operand can be an instance of abstract Expression 
	 * class, and thus, it may have sub Operations inside.
	 * 
	 * @param op
	 * @param exp
	 */
	public void addExpression(int op, Expression exp) {
		// The first operand's operator is stored without validation; any int is accepted there.
		if(expList.size()>0 && !isValidOperator(op))
			throw new SORRuntimeException("Invalid operator in expression: "+op);
		opList.add(op);
		expList.add(exp);
		isChanged = true;
	}
	/**
	 * Return the total number of operands in this ConsecutiveExpression.
	 *   
	 * @return the total number of operands in this ConsecutiveExpression.
	 */
	public int size(){
		return expList.size();
	}
	
	/**
	 * Expression object at the specified position in the chain.
	 * 
	 * @param index 
	 */
	public Expression getExpression(int index) {
		return expList.get(index);
	}
	
	/**
	 * Retun the operator at the specified position in the chain.
	 * @param index
	 * @return the operator at the specified position in the chain.
	 */
	public String getOperator(int index) {
		// Returns the numeric code as text, e.g. "1001", not an operator symbol.
		return opList.get(index)+"";
	}
	/**
	 * Return the integer operator representation at the specified 
	 * position in the chain.
	 * 
	 * @param index
	 * @return the integer operator representation at the specified position in the chain.
	 */
	public int getOperatorCode(int index){
		return opList.get(index);
	}

	/**
	 * Decide the validation of a operator in a Expression instance of this class,
	 * concrete sub classes may implement this method according to their own
	 * needs.
	 * 
	 * @param op
	 * @return the validation of a operator in a Expression instance of this class.
	 */
	protected abstract boolean isValidOperator(int op);
}
