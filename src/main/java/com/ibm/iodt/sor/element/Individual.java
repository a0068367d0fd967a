package com.ibm.iodt.sor.element;

/**
 * Named individual identified by its URI. Individuals are used as keys of
 * hash maps and sets, so equality and hashing go by the ID.
 */
public class Individual extends Entity {
	//The URI of this Individual
	protected String uri;

	public Individual(long id, String uri) {
		super(id);
		this.uri = uri;
	}
	/**
	 * @return the URI of this Individual
	 */
	public String getURI(){
		return uri;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Individual && ((Individual) obj).id == id;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(id);
	}

	@Override
	public String toString() {
		return uri;
	}
}
