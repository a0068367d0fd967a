package com.ibm.iodt.sor.element;

/**
 * An ontology, i.e. a named graph, identified by its URI.
 */
public class Ontology extends Entity {
	//The URI of this Ontology
	protected String uri;

	public Ontology(long id, String uri) {
		super(id);
		this.uri = uri;
	}
	/**
	 * @return the URI of this Ontology
	 */
	public String getURI(){
		return uri;
	}

	@Override
	public String toString() {
		return uri;
	}
}
