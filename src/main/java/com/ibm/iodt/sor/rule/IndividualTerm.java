package com.ibm.iodt.sor.rule;

public class IndividualTerm extends Term{

	private String uri;
	
	public IndividualTerm(int type, String uri){
		this.type = type;
		this.uri = uri;
	}
	
	public String getURI(){
		return uri;
	}

	/**
	 * Equality compares the URI alone; the type field is not compared.
	 */
	public boolean equals(Object obj) {
        return obj instanceof IndividualTerm && ((IndividualTerm)obj).getURI().equals(uri);
    }

	public int hashCode() {
        return uri == null ? 0 : uri.hashCode();
    }

	/**
	 * Prints the URI as it is, which RuleParser reads back.
	 */
	public String toString() {
        return uri;
    }
}
