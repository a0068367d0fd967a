package com.ibm.iodt.sor.nt;

/**
 * N-Triples URI reference; the URI is kept without its angle brackets.
 */
public class URIReference extends Term {
	protected String uri;

	public URIReference(String uri) {
		this.uri = uri;
	}

	public String getUri() {
		return uri;
	}

	public String toString() {
		return "<" + uri + ">";
	}
}
