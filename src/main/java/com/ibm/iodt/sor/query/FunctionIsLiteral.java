/*
 * Translates isLiteral(e) into SQL by asking whether the argument's lexical facet is not NULL. The
 * result offers boolean, lexical "1"/"0", empty language and XML Schema boolean datatype facets,
 * and other facets come back as typed NULL.
 */
package com.ibm.iodt.sor.query;

import com.ibm.iodt.sor.db.sql.SQLExpression;
import com.ibm.iodt.sor.db.sql.SQLExpressionBinary;
import com.ibm.iodt.sor.db.sql.SQLExpressionCase;
import com.ibm.iodt.sor.db.sql.SQLExpressionConstant;
import com.ibm.iodt.sor.db.sql.SQLExpressionUnary;
import com.ibm.iodt.sor.utils.SORException;
import com.ibm.iodt.sor.utils.SORRuntimeException;

/**
 * isLiteral(Expression)
 * 
 * 
 */
public class FunctionIsLiteral extends Expression {
	Expression e;
	
	public FunctionIsLiteral(Expression e){
		this.e = e;
	}
	
	@Override
	public SQLExpression toSQL(AndPattern pattern, int scheme) throws SORException {
		if((this.getPossibleFacets(pattern)&scheme)!=scheme)
			return this.getNullSQL(scheme);
				
		switch(scheme){
		case Expression.FACET_LEXICAL:
			// The CASE maps a non-NULL argument lexical to "1" and, through ELSE, anything else to
			// "0".
			if((e.getPossibleFacets(pattern)&Expression.FACET_LEXICAL)!=0){
				SQLExpressionCase caseExp = new SQLExpressionCase();
				caseExp.addWhenClause(new SQLExpressionUnary(SQLExpressionUnary.IS_NOT_NULL, // IS NOT NULL
						e.toSQL(pattern, Expression.FACET_LEXICAL)),
						new SQLExpressionConstant("1"));
				caseExp.setElseResult(new SQLExpressionConstant("0"));
				return caseExp;
			}else{
				// If the argument's mask has no lexical facet, the test is false for every row and
				// is emitted as a constant.
				return new SQLExpressionConstant("0");
			}
		case Expression.FACET_LANGUAGE:
			return new SQLExpressionConstant("");
		case Expression.FACET_DATATYPE_URI:
			return new SQLExpressionConstant("http://www.w3.org/2001/XMLSchema#boolean");
		case Expression.FACET_BOOLEAN:
			if((e.getPossibleFacets(pattern)&Expression.FACET_LEXICAL)!=0){
				return new SQLExpressionUnary(SQLExpressionUnary.IS_NOT_NULL, 
						e.toSQL(pattern, Expression.FACET_LEXICAL));
			}else{
				// Boolean false is written as the comparison 0 <> 0, because a boolean facet has
				// to be a predicate, not a value.
				return new SQLExpressionBinary(SQLExpressionBinary.NOT_EQUAL,
						new SQLExpressionConstant(0), 
						new SQLExpressionConstant(0));
			}
		default:
			throw new SORRuntimeException("Unsupported facet: "+scheme);
		}
	}
	
	@Override
	public int getPossibleFacets(AndPattern pattern){
		return Expression.FACET_LEXICAL | Expression.FACET_LANGUAGE | Expression.FACET_DATATYPE_URI
		| Expression.FACET_BOOLEAN;
	}
	@Override
	public String toString(){
		return new StringBuilder("isLITERAL(").append(e).append(")").toString();
	}

}
