package com.ibm.iodt.sor.query;

import com.ibm.iodt.sor.db.sql.SQLExpression;
import com.ibm.iodt.sor.db.sql.SQLExpressionCoalesce;
import com.ibm.iodt.sor.db.sql.SQLExpressionConstant;
import com.ibm.iodt.sor.db.sql.SQLExpressionNull;
import com.ibm.iodt.sor.utils.SORException;
import com.ibm.iodt.sor.utils.SORRuntimeException;

/**
 * STR() of an expression. 14 = 2|4|8, offered whatever the argument supports.
 */
public class FunctionStr extends Expression {

	Expression e;

	public FunctionStr(Expression e) {
		this.e = e;
	}

	@Override
	public SQLExpression toSQL(AndPattern pattern, int facet) throws SORException {
		if ((getPossibleFacets(pattern) & facet) != facet) {
			return getNullSQL(facet);
		}
		switch (facet) {
		case 2:
			SQLExpression res = null;
			SQLExpression altResult = null;
			// Facet 2 of the argument is preferred, with COALESCE falling back to facet 1 when
			// both are possible. If neither is possible, a null of type 2 is returned.
			if ((e.getPossibleFacets(pattern) & 2) != 0)
				res = e.toSQL(pattern, 2);
			if ((e.getPossibleFacets(pattern) & 1) != 0) {
				altResult = e.toSQL(pattern, 1);
				if (res != null)
					res = new SQLExpressionCoalesce(new SQLExpression[] { res, altResult });
				else 
					res = altResult;
			}
			if (res != null)
				return res;
			return new SQLExpressionNull(2);
		case 4:
			return new SQLExpressionConstant("");
		case 8:
			return new SQLExpressionNull(2);
		}
		throw new SORRuntimeException("Unsupported facet: " + facet);
	}

	@Override
	public int getPossibleFacets(AndPattern pattern) {
		// bit mask of the supported facets
		return 14;
	}

	@Override
	public String toString() {
		return "STR(" + e + ")";
	}
}
