package com.ibm.iodt.sor.element;

/**
 * Named class identified only by its URI; equality and hashing come from Concept and compare the
 * DIG output.
 */
public class AtomicConcept extends Concept {
	//The URI of this AtomicConcept
	protected String uri;
	
	public AtomicConcept(long id, String uri) {
		super(id);
		this.uri = uri;
	}
	/**
	 * @return the URI of this AtomicConcept
	 */
	public String getURI(){
		return uri;
	}
	
	
	@Override
	public String getDIGSyntax() {
		// Built once and cached, e.g. URI "A" gives <catom name="A"/>.
		if(digSyntax == null){
			digSyntax = new StringBuilder("<catom name=\"").append(getURI()).append("\"/>").toString() ;
		}
		return digSyntax;
	}

	@Override
	public String toString() {
		return uri;
	}
}
