/*
 * Represents an assertion linking a subject entity to an object entity through a property, always
 * created as not inferred. Two assertions are equal when all three parts are equal, and the hash
 * is built from the three parts' IDs.
 */
package com.ibm.iodt.sor.element;

public class UtilityPropAssertion extends Assertion {
	protected Entity subject=null;
	protected Property property=null;
	protected Entity object=null;
	
	public UtilityPropAssertion(Entity subject,Property property,Entity object){
		isInferred=false;
		this.subject=subject;
		this.property=property;
		this.object=object;
	}
	
	public Entity getSubject(){
		return subject;
	}
	
	public Property getProperty(){
		return property;
	}
	
	public Entity getObject(){
		return object;
	}

	@Override
	public int hashCode() {
		// The weighted sum of IDs is computed in long and then cast to int, so high bits are
		// dropped; for example, IDs 1, 2 and 3 give 17+74+15 = 106.
		return 	(int)(subject.getID()*17L+property.getID()*37L+object.getID()*5L);
	}
	
	@Override
	public boolean equals(Object obj){
		if(obj instanceof UtilityPropAssertion){
			UtilityPropAssertion upa = (UtilityPropAssertion)obj;
			if(subject.equals(upa.getSubject())&&property.equals(upa.getProperty())&&object.equals(upa.getObject()))
				return true;
			else
				return false;
		}
		return false;
	}

}
