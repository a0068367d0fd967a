package com.ibm.iodt.sor.element;

/**
 * A resource of the URI table, whatever its kind.
 */
public class Resource extends Entity {
	//The URI of this Resource
	protected String uri;

	public Resource(long id, String uri) {
		super(id);
		this.uri = uri;
	}

	@Override
	public String toString() {
		return uri;
	}
}
