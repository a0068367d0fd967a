/*
 * Translates DATATYPE(e) into SQL, offering only the URI facet, whose value is the argument's
 * datatype facet.
 */
package com.ibm.iodt.sor.query;

import com.ibm.iodt.sor.db.sql.SQLExpression;
import com.ibm.iodt.sor.db.sql.SQLExpressionNull;
import com.ibm.iodt.sor.utils.SORException;
import com.ibm.iodt.sor.utils.SORRuntimeException;

/**
 * DATATYPE(Expression)
 * 
 * Note: if the argument expression has no datatype facet, NULL is returned.
 * 
 * 
 */
public class FunctionDatatype extends Expression {
	Expression e;
	
	public FunctionDatatype(Expression e){
		this.e = e;		
	}
	
	@Override
	public SQLExpression toSQL(AndPattern pattern, int scheme) throws SORException{
		// Any other facet, lexical and boolean included, comes back from getNullSQL.
		if((this.getPossibleFacets(pattern)&scheme)!=scheme)
			return this.getNullSQL(scheme);
				
		switch(scheme){
		case Expression.FACET_URI:
			// The argument's facet mask settles this while the SQL is built. An argument without a
			// datatype facet gives a typed NULL and is never asked for that facet.
			if((e.getPossibleFacets(pattern)&Expression.FACET_DATATYPE_URI)!=0){
				return e.toSQL(pattern, Expression.FACET_DATATYPE_URI);
			}else{
				return new SQLExpressionNull(2);
			}
		default:
			throw new SORRuntimeException("Unsupported facet: "+scheme);
		}
	}
	
	@Override
	public int getPossibleFacets(AndPattern pattern){
		return Expression.FACET_URI;
	}
	
	@Override
	public String toString(){
		return new StringBuilder("DATATYPE(").append(e).append(")").toString();
	}
	
}
