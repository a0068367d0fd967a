package com.ibm.iodt.sor.db.sql;

import com.ibm.iodt.sor.utils.SORRuntimeException;

import java.util.ArrayList;
import java.util.Collection;

/**
 * NULL expression.
 */
public class SQLExpressionNull extends SQLExpression {
	
	protected int type;
	
/**
 * Creates a null expression with certain type.
 * @param type The type of the null value.
 */
public SQLExpressionNull(int type) {
	// Only single type bits are allowed, so a combined mask such as 7 is rejected.
	if ((type!=1)&&
		(type!=2)&&
		(type!=4)) {
		throw new SORRuntimeException("Invalid type value: "+type);
	}
	this.type = type;
}

/**
 * @see com.ibm.iodt.sor.db.sql.SQLExpression#getSQL()
 */
public String getSQL() {
	// NULLIF of two equal values yields NULL with that value's type, so each NULL keeps a numeric,
	// string or boolean type rather than a bare NULL.
	switch(type) {
		case 1:
			return "NULLIF(0,0)";
		case 2:
			return "NULLIF('','')";
		case 4:
			return "(NULLIF(0,0)=0)";
	}
	throw new SORRuntimeException("Unexpected type value");
}

/**
 * @see com.ibm.iodt.sor.db.sql.SQLExpression#getResultType()
 */
public int getResultType() {
	return type;
}

/**
 * @see com.ibm.iodt.sor.db.sql.SQLExpression#getDependentTables()
 */
public Collection<CreatableTable> getDependentTables() {
	return new ArrayList<CreatableTable>();
}

/* (non-Javadoc)
 * @see com.ibm.iodt.sor.db.sql.SQLExpression#optimize()
 */
public SQLExpression optimize() {
	return this;
}

}
