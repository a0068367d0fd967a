/*
 * Models a class-membership assertion in a rule: an individual term paired with a class URI, plus
 * the user-or-ontology origin flag kept by Tuple.
 */
package com.ibm.iodt.sor.rule;

public class ClassTuple extends Tuple {
	public ClassTuple(Term individual, String uri, boolean definedByUser) {
		super(definedByUser);
		this.individual = individual;
		this.classURI = uri;
	}
	
	public Term getIndividual() {
		return individual;
	}
	
	public void setIndividual(Term individual) {
		this.individual = individual;
	}
	
	public String getClassURI() {
		return classURI;
	}
	
	public void setClassURI(String uri) {
		classURI = uri;
	}
	
	public boolean equals(Object obj) {
		if (obj == null || !(obj instanceof ClassTuple))
			return false;
		
		ClassTuple tuple = (ClassTuple) obj;
		return tuple.classURI.equals(this.classURI) && tuple.individual.equals(this.individual);
	}
	
	/**
	 * Hashes only the class URI; this agrees with equals, since equal tuples share the URI, while
	 * tuples differing only by individual share a bucket.
	 */
	public int hashCode() {
		return classURI == null ? 0 : classURI.hashCode();
	}
	
	public String toString() {
		if (definedByUser)
			return new String("<userClz>" + classURI + "(" + individual.toString() + ")");
		else
			return new String("<ontoClz>" + classURI + "(" + individual.toString() + ")");
	}
	
	private Term individual;
	private String classURI;
}
