package com.ibm.iodt.sor.element;

/**
 * Graph identified by its URI; the ID must be nonzero like every Entity.
 */
public class Graph extends Entity {

	protected String uri;
	
	public Graph(long id, String uri) {
		super(id);
		this.uri = uri;
	}
	
	/**
	 * @return the URI of this Graph
	 */
	public String getUri(){
		return uri;
	}

}
