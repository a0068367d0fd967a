package com.ibm.iodt.sor.element;

/**
 * Binary axiom between two entities; the relationship is one of the int constants below and is not
 * checked.
 */
public class OWLAxiomAssertion {
	public OWLAxiomAssertion(Entity obj1, int relation, Entity obj2) {
		subject = obj1;
		object  = obj2;
		relationship = relation;
	}


	/**
	 * @return the subject of this axiom
	 */
	public Entity getSubject() {
		return subject;
	}

	/**
	 * @return the object of this axiom
	 */
	public Entity getObject() {
		return object;
	}
	
	/**
	 * @return the relationship of this axiom, one of the constants below
	 */
	public int getProperty() {
		return relationship;
	}
	
	private Entity subject;
	private Entity object;
	private int relationship;
	
	public static final int RDFSSubClassof=0;
	public static final int RDFSSubpropertyof=1;
	public static final int OWLDisjointWith=2;
	public static final int OWLEquivalentClass=3;
	public static final int OWLEquivalentProperty=4;
	
	public static final int OWLDifferentFrom=5;
	public static final int OWLSameAs=6;	
	
	public static final int RDFSDomain=7;
	public static final int RDFSRange=8;
	public static final int OWLInverseOf=9;	
	
	
	
}
