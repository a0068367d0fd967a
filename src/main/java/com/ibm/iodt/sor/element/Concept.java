/*
 * Base for concepts that render to DIG XML; equality and hashing default to comparing that text,
 * which subclasses cache in digSyntax.
 */
package com.ibm.iodt.sor.element;

public abstract class Concept extends Entity {
	
	public Concept(long id){
		super(id);
	}
	
	/**
	 * @return the DIG syntax of this concept
	 */
	public abstract String getDIGSyntax();
	
	@Override
	public int hashCode() {
		return getDIGSyntax().hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if(obj==null || !(obj instanceof Concept))
			return false;
		return ((Concept)obj).getDIGSyntax().equals(this.getDIGSyntax());
	}
	
	protected String digSyntax;
}
