/*
 * Turns a chain of operands joined by AND/OR operators into SQL. With one operand, toSQL and
 * getPossibleFacets delegate to that operand. With several, the result is an SQL boolean built by
 * folding the operands left to right, plus a lexical "1"/"0" form, an empty language and the XML
 * Schema boolean datatype. toSQL and toString ignore the operator stored with the first operand.
 */
package com.ibm.iodt.sor.query;

import com.ibm.iodt.sor.db.sql.SQLExpression;
import com.ibm.iodt.sor.db.sql.SQLExpressionBinary;
import com.ibm.iodt.sor.db.sql.SQLExpressionCase;
import com.ibm.iodt.sor.db.sql.SQLExpressionConstant;
import com.ibm.iodt.sor.db.sql.SQLExpressionNull;
import com.ibm.iodt.sor.db.sql.SQLExpressionUnary;
import com.ibm.iodt.sor.utils.SORException;
import com.ibm.iodt.sor.utils.SORRuntimeException;

/**
 * This class represent a consecutive AND/OR conditional expression.
 * 
 * @see com.ibm.iodt.sor.query.Expression
 */
public class ConditionalExpression extends ConsecutiveExpression{

	public static final int OPERATOR_AND = 1001;
	public static final int OPERATOR_OR  = 1002;
	
	@Override
	public SQLExpression toSQL(AndPattern pattern, int facet) throws SORException {
		SQLExpression result = null;
		if(expList.size() == 1){
			return expList.get(0).toSQL(pattern,facet);
		}else if((this.getPossibleFacets(pattern)&facet)!=facet)
			return this.getNullSQL(facet);
		else{
			// A facet outside the four offered has already returned a typed NULL. A facet value of
			// 0, or one holding several bits, passes that mask test and reaches the exception.
			switch(facet){
			case Expression.FACET_DATATYPE_URI:
				return new SQLExpressionConstant("http://www.w3.org/2001/XMLSchema#boolean");
			case Expression.FACET_LANGUAGE:
				return new SQLExpressionConstant("");
			case Expression.FACET_BOOLEAN:
			case Expression.FACET_LEXICAL:
				SQLExpression exp;
				// The fold has no precedence: operator i joins everything built so far with
				// operand i, so a && b || c becomes ((a AND b) OR c).
				for(int i=0;i<expList.size();i++){
					exp = expList.get(i).toSQL(pattern,Expression.FACET_BOOLEAN);
					if(i==0) result = exp;
					else{
						int op;
						switch(opList.get(i)){
						case ConditionalExpression.OPERATOR_AND:
							op = SQLExpressionBinary.AND;
							break;
						case ConditionalExpression.OPERATOR_OR:
							op = SQLExpressionBinary.OR;
							break;
						default:
							throw new SORRuntimeException("Unexpected operator id: "+opList.get(i));
						}
						result = new SQLExpressionBinary(op, result, exp);
					}
				}
				if(facet==Expression.FACET_BOOLEAN) return result;
				else{
					// When result is SQL NULL, neither WHEN matches, because NOT NULL is also
					// NULL. The lexical form is then the typed NULL rather than "0".
					SQLExpressionCase caseExp = new SQLExpressionCase();
					caseExp.addWhenClause(result, new SQLExpressionConstant("1"));
					caseExp.addWhenClause(
							new SQLExpressionUnary(SQLExpressionUnary.NOT, result), // NOT
							new SQLExpressionConstant("0"));
					caseExp.setElseResult(new SQLExpressionNull(2));
					return caseExp;
				}
			default:
				throw new SORRuntimeException("Unsupported facet: "+facet);
			}
		}
	}

	@Override
	public int getPossibleFacets(AndPattern pattern) throws SORException {
		if(expList.size() == 1)
			return expList.get(0).getPossibleFacets(pattern);
		else
			return Expression.FACET_DATATYPE_URI | Expression.FACET_LANGUAGE |
			Expression.FACET_LEXICAL | Expression.FACET_BOOLEAN;
	}	

	@Override
	protected boolean isValidOperator(int op){
		if(op!=OPERATOR_AND && op != OPERATOR_OR)
			return false;
		else
			return true;
	}
	
	@Override
	public String toString(){
		StringBuffer sb = new StringBuffer();
		sb.append("(");
		for(int i=0;i<expList.size();i++){
			if(i>0){
				// An operator code other than AND or OR prints nothing, so its operands run
				// together.
				switch(opList.get(i)){
				case OPERATOR_AND:
					sb.append(" && ");
					break;
				case OPERATOR_OR:
					sb.append(" || ");
					break;
				}
			}
			sb.append(expList.get(i));
		}
		sb.append(")");
		return sb.toString();
	}

}
