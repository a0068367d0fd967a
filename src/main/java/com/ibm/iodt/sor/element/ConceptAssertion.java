package com.ibm.iodt.sor.element;

/**
 * States that an individual belongs to a concept.
 */
public class ConceptAssertion extends Assertion {
	
	public ConceptAssertion(Individual i, Concept c){
		concept = c;
		individual = i;
	}
	
	/**
	 * @return the concept
	 */
	public Concept getConcept() {
		return concept;
	}
	
	/**
	 * @param concept the concept to set
	 */
	public void setConcept(Concept concept) {
		this.concept = concept;
	}
	
	/**
	 * @return the individual
	 */
	public Individual getIndividual() {
		return individual;
	}
	/**
	 * @param individual the individual to set
	 */
	public void setIndividual(Individual individual) {
		this.individual = individual;
	}
	
	@Override
	public int hashCode() {
		// Uses the hash codes of both parts, so neither may be null.
		return concept.hashCode()*17 + individual.hashCode()*37;
	}
	
	@Override
	public boolean equals(Object obj) {
		if(obj instanceof ConceptAssertion){
			ConceptAssertion ca = (ConceptAssertion)obj;
			if(individual.equals(ca.getIndividual()) && concept.equals(ca.getConcept()))
				return true;
			else 
				return false;
		}
		return false;
	}
	private Concept concept;
	private Individual individual;
}
