package com.ibm.iodt.sor.nt;

/**
 * N-Triples blank node, e.g. _:b1.
 */
public class AnonymousNode extends Term {
	protected String name;

	public AnonymousNode(String name) {
		this.name = name;
	}

	public String toString() {
		return name;
	}
}
