/*
 * Models an object property assertion in a rule: a subject and an object term related by a
 * property URI, with the origin flag kept by Tuple.
 */
package com.ibm.iodt.sor.rule;

/**
 * Tuple for object property assertion
 */
public class ObjectPropertyTuple extends Tuple {
	public ObjectPropertyTuple(Term s, Term o, String p, boolean definedByUser) {
		super(definedByUser);
		this.subject = s;
		this.object = o;
		this.propertyURI = p;
	}
	
	public Term getSubject() {
		return subject;
	}
	
	public void setSubject(Term s) {
		subject = s;
	}
	
	public Term getObject() {
		return object;
	}
	
	public void setObject(Term o) {
		object = o;
	}
	
	public String getPropertyURI() {
		return propertyURI;
	}
	
	public void setPropertyURI(String uri) {
		propertyURI = uri;
	}
		
	/**
	 * Equal only to another ObjectPropertyTuple with the same property URI, subject and object;
	 * the origin flag is ignored, and a DatatypePropertyTuple with identical parts never matches.
	 */
	public boolean equals(Object obj) {
		if (obj == null || !(obj instanceof ObjectPropertyTuple))
			return false;
		
		ObjectPropertyTuple tuple = (ObjectPropertyTuple) obj;
		return tuple.propertyURI.equals(this.propertyURI) && tuple.subject.equals(this.subject) && tuple.object.equals(this.object);
	}

	/**
	 * Hashes only the property URI, consistent with equals because equal tuples share it.
	 */
	public int hashCode() {
		return propertyURI == null ? 0 : propertyURI.hashCode();
	}
	
	public String toString() {
		if (definedByUser)
			return new String("<userInd>" + propertyURI + "(" + subject.toString() + "," + object.toString() + ")");
		else
			return new String("<ontoInd>" + propertyURI + "(" + subject.toString() + "," + object.toString() + ")");
	}

	private Term subject;
	private Term object;
	private String propertyURI;
}
