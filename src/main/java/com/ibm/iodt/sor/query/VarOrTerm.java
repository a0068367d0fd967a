/*
 * Common base type for the query variables and URI terms used as expression operands.
 */
package com.ibm.iodt.sor.query;

public abstract class VarOrTerm extends Expression {

	public VarOrTerm() {
		super();
	}

}
