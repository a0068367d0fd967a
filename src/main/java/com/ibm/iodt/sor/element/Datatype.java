/*
 * Names a datatype by URI and renders it as a DIG attribute element, built on the first
 * getDIGSyntax call and cached in its own digSyntax field.
 */
package com.ibm.iodt.sor.element;

public class Datatype extends Entity {
	protected String uri;
	protected String digSyntax;
	
	public Datatype(long id, String uri) {
		super(id);
		this.uri = uri;
	}
	
	/**
	 * @return the URI of this Datatype
	 */
	public String getURI(){
		return uri;
	}
	
	public String getDIGSyntax() {
		if(digSyntax == null){
			digSyntax = 	new StringBuilder("<attribute name=\"").append(uri).append("\"/>").toString() ;
		}
		return digSyntax;
	}
	
	@Override
	public String toString() {
		return uri;
	}
	
}
