/*
 * An Individual built with a null argument that records a Property.
 */
package com.ibm.iodt.sor.query;

public class Blank extends Individual{
	public Property property;
	public Blank(Property p){
		super(null);
		property = p;
	}
}
