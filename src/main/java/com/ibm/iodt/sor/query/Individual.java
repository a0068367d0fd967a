package com.ibm.iodt.sor.query;

/**
 * this class implement the individual result
 */
public class Individual extends Node {
	/**
	 * Public and mutable; the constructor stores the name as given.
	 */
	public String name;

	public Individual(String name) {
		this.name = name;
	}
}
