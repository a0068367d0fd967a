/*
 * Query variable whose SQL form and usable facets come from the enclosing AndPattern. The kind
 * flags are single bits, so kinds can be combined with | and tested with &. toSQL asks the pattern
 * for the expression of one facet, while getPossibleFacets turns the variable's kind bits into a
 * facet mask.
 */
package com.ibm.iodt.sor.query;

import com.ibm.iodt.sor.db.sql.SQLExpression;
import com.ibm.iodt.sor.utils.SORException;

public class Variable extends VarOrTerm {

	public final static int VAR_INDIVIDUAL_ID = 0x1;

	public final static int VAR_CLASS_ID = 0x2;

	public final static int VAR_PROPERTY_ID = 0x4;

	public final static int VAR_ONTOLOGY_ID = 0x8;

	public final static int VAR_DATATYPE_ID = 0x10;

	public final static int VAR_RESOURCE_ID = 0x20;

	public final static int VAR_LITERAL_ID = 0x40;

	public final static int VAR_UNKNOWN = 0x7f; // all of the above bits

	protected String name;

	/**
	 * Short generated alias assigned by VariableManager.
	 */
	protected String nickName;

	public Variable(String name, String nickName) {
		this.name = name;
		this.nickName = nickName;
	}

	public String getName() {
		return name;
	}

	public String getNickName() {
		return nickName;
	}

	/**
	 * Throws SORException when the pattern has no expression for this variable and facet.
	 */
	public SQLExpression toSQL(AndPattern pattern, int facet) throws SORException {
		SQLExpression exp = pattern.getVariableExpression(this, facet);
		if (exp == null)
			throw new SORException("Invalid use of variable: " + name);
		return exp;
	}

	public int getPossibleFacets(AndPattern pattern) throws SORException {
		// Bit 256 is set in every returned mask. A class-ID type gives 256|1 = 257, a literal type
		// gives 256|0xfe = 510, and a type with both gives 511.
		int facet = 256;
		int type = pattern.getVariableType(this);
		if (type == -1)
			throw new SORException("Invalid use of variable: " + name);
		// any resource kind can be addressed by its id
		if ((type & (VAR_INDIVIDUAL_ID | VAR_CLASS_ID | VAR_PROPERTY_ID | VAR_ONTOLOGY_ID
				| VAR_DATATYPE_ID | VAR_RESOURCE_ID)) != 0)
			facet |= 0x1;
		// literals expose all literal facets
		if ((type & VAR_LITERAL_ID) != 0)
			facet |= 0xfe;
		return facet;

	}

	public String toString() {
		return "?" + name;
	}
}
