/*
 * Translates BOUND on a variable into SQL by testing whether the variable's ID facet is not NULL.
 * The boolean facet is that test, and the lexical facet is a CASE giving "1" or "0", never NULL.
 * The language is empty and the datatype is the XML Schema boolean IRI.
 */
package com.ibm.iodt.sor.query;

import com.ibm.iodt.sor.db.sql.SQLExpression;
import com.ibm.iodt.sor.db.sql.SQLExpressionCase;
import com.ibm.iodt.sor.db.sql.SQLExpressionConstant;
import com.ibm.iodt.sor.db.sql.SQLExpressionUnary;
import com.ibm.iodt.sor.utils.SORException;
import com.ibm.iodt.sor.utils.SORRuntimeException;

/**
 * BOUND(Expression)
 * 
 * 
 */
public class FunctionBound extends Expression {
	Variable v;
	
	public FunctionBound(Variable v){
		this.v = v;
	}
	
	@Override
	public SQLExpression toSQL(AndPattern pattern, int scheme) throws SORException {
		// A request for the URI, number, date-time, string or ID facet gets the typed NULL from
		// getNullSQL instead of an exception.
		if((this.getPossibleFacets(pattern)&scheme)!=scheme)
			return getNullSQL(scheme);
				
		switch(scheme){
		case Expression.FACET_LEXICAL:
			SQLExpressionCase exp = new SQLExpressionCase();
			exp.addWhenClause(new SQLExpressionUnary(SQLExpressionUnary.IS_NOT_NULL, v.toSQL(pattern,FACET_ID)), // IS NOT NULL
					new SQLExpressionConstant("1"));
			exp.setElseResult(new SQLExpressionConstant("0"));
			return exp;
		case Expression.FACET_LANGUAGE:
			return new SQLExpressionConstant("");
		case Expression.FACET_DATATYPE_URI:
			return new SQLExpressionConstant("http://www.w3.org/2001/XMLSchema#boolean");
		case Expression.FACET_BOOLEAN:
			return new SQLExpressionUnary(SQLExpressionUnary.IS_NOT_NULL, v.toSQL(pattern,FACET_ID));			
		default:
			throw new SORRuntimeException("Unsupported facet: "+scheme);
		}
	}
	
	@Override
	public int getPossibleFacets(AndPattern pattern) {
		return Expression.FACET_LEXICAL | Expression.FACET_LANGUAGE | Expression.FACET_DATATYPE_URI
				| Expression.FACET_BOOLEAN;
	}

	@Override
	public String toString(){
		return new StringBuilder("BOUND(").append(v).append(")").toString();
	}
}
