/*
 * Links a subject individual through a property to an object entity, such as an individual or a
 * literal. Hashing combines the three IDs; equality uses each part's own equals.
 */
package com.ibm.iodt.sor.element;

public class RoleAssertion extends Assertion {
	private Individual subject;
	private Property property;
	private Entity object;
	
	public RoleAssertion(Individual i, Property p, Entity o){
		subject = i;
		property = p;
		object = o;
	}
	/**
	 * @return the subject
	 */
	public Individual getSubject() {
		return subject;
	}
	/**
	 * @return the property
	 */
	public Property getProperty() {
		return property;
	}
	/**
	 * @return the object
	 */
	public Entity getObject() {
		return object;
	}
	
	@Override
	public int hashCode() {
		// Computed in long, then cut to int; IDs 1, 2 and 3 give 17+74+15 = 106.
		return (int)(subject.getID()*17 + property.getID()*37 + object.getID()*5);
	}
	@Override
	public boolean equals(Object obj) {
		if(obj instanceof RoleAssertion){
			RoleAssertion ca = (RoleAssertion)obj;
			// Property does not override equals, so properties match only as the same object.
			if(subject.equals(ca.getSubject()) && property.equals(ca.getProperty()) && object.equals(ca.getObject()))
				return true;
			else 
				return false;
		}
		return false;
	}
}
