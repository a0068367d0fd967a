/*
 * Translates LANG(e) into SQL. Its lexical value is the argument's language facet, its own
 * language is empty, and its datatype is always a typed NULL.
 */
package com.ibm.iodt.sor.query;

import com.ibm.iodt.sor.db.sql.SQLExpression;
import com.ibm.iodt.sor.db.sql.SQLExpressionConstant;
import com.ibm.iodt.sor.db.sql.SQLExpressionNull;
import com.ibm.iodt.sor.utils.SORException;
import com.ibm.iodt.sor.utils.SORRuntimeException;

/**
 * LANG(Expression)
 * 
 * Note: returns the language facet of the argument expression as its lexical
 * value, or NULL if the argument has no language facet.
 * 
 * 
 */
public class FunctionLang extends Expression {
	Expression e;
	
	public FunctionLang(Expression e){
		this.e = e;
	}
	
	@Override
	public SQLExpression toSQL(AndPattern pattern, int scheme) throws SORException{
		// Boolean, URI and the other facets outside the mask come back from getNullSQL.
		if((this.getPossibleFacets(pattern)&scheme)!=scheme)
			return this.getNullSQL(scheme);
				
		switch(scheme){
		case Expression.FACET_LEXICAL:
			// An argument whose facet mask lacks the language facet gives a typed NULL instead of
			// being asked for that facet.
			if((e.getPossibleFacets(pattern)&Expression.FACET_LANGUAGE)!=0){
				return e.toSQL(pattern, Expression.FACET_LANGUAGE);	
			}else{
				return new SQLExpressionNull(2);
			}
		case Expression.FACET_LANGUAGE:
			// The result carries an empty language tag only when the argument could supply a
			// language. Otherwise the language facet is NULL too.
			if((e.getPossibleFacets(pattern)&Expression.FACET_LANGUAGE)!=0)
				return new SQLExpressionConstant("");
			else
				return new SQLExpressionNull(2);				
		
		case Expression.FACET_DATATYPE_URI:
			return new SQLExpressionNull(2);
		default:
			throw new SORRuntimeException("Unsupported facet: "+scheme);
		}
	}
	
	@Override
	public int getPossibleFacets(AndPattern pattern){
		return Expression.FACET_LEXICAL | Expression.FACET_DATATYPE_URI
				| Expression.FACET_LANGUAGE;
	}
	
	@Override
	public String toString(){
		return new StringBuilder("LANG(").append(e).append(")").toString();
	}
	
}
