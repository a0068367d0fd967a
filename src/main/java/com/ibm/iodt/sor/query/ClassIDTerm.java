/*
 * Wraps a fixed numeric class ID as a term whose only facet is the ID, which is emitted as an SQL
 * constant. A request for any other facet gets the typed NULL from getNullSQL.
 */
package com.ibm.iodt.sor.query;

import com.ibm.iodt.sor.db.sql.SQLExpression;
import com.ibm.iodt.sor.db.sql.SQLExpressionConstant;

public class ClassIDTerm extends VarOrTerm{

	protected long id;
	
	public ClassIDTerm(long id){
		this.id = id;
	}
	
	public long getID(){
		return this.id;
	}
	
	@Override
	public SQLExpression toSQL(AndPattern pattern, int facet) {
		if(facet==Expression.FACET_ID){
			return new SQLExpressionConstant(id);
		}else{
			return this.getNullSQL(facet);
		}
	}

	@Override
	public int getPossibleFacets(AndPattern pattern){
		return Expression.FACET_ID;
	}

	@Override
	public String toString(){
		return new StringBuilder("ClassID(").append(id).append(")").toString();
	}

}
