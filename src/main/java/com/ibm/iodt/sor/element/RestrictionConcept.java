/*
 * Represents a value restriction on a property: allValuesFrom or someValuesFrom over a concept, or
 * hasValue with an individual or a literal. Each constructor accepts only the types that fit its
 * value kind and fills one of the three value fields, leaving the others null. getDIGSyntax builds
 * and caches the DIG text on its first call, and equals compares the type, the property's ID and
 * then the value.
 */
package com.ibm.iodt.sor.element;

import com.ibm.iodt.sor.utils.SORRuntimeException;

public class RestrictionConcept extends Concept {
	public static final int ALL_VALUES_FROM = 400;
	public static final int SOME_VALUES_FROM = 401;
	public static final int HAS_VALUE = 402;
	
	// the type of restrictions which can be one of the three listed above
	protected int type;
	// the property of this restriction
	protected Property property;
	// class range 
	protected Concept rangeClass;
	// individual value
	protected Individual hasValueIndividual;
	
	
	
	// literal
	protected Literal hasValueLiteral;
	
	/**
	 * Requires HAS_VALUE; neither the property nor the individual is null-checked here.
	 */
	public RestrictionConcept(long id, int type, Property p, Individual i) {
		super(id);
		if(type!=HAS_VALUE)
			throw new SORRuntimeException("Unexpected type value.");
		this.type = type;
		this.property = p;
		this.hasValueIndividual = i;
	}
	
	public RestrictionConcept(long id, int type, Property p, Literal l) {
		super(id);
		if(type!=HAS_VALUE)
			throw new SORRuntimeException("Unexpected type value.");
		this.type = type;
		this.property = p;
		this.hasValueLiteral = l;
	}
	
	/**
	 * The only constructor that rejects a null property or value.
	 */
	public RestrictionConcept(long id, int type, Property p, Concept c) {
		super(id);
		if(type!=ALL_VALUES_FROM && type!=SOME_VALUES_FROM)
			throw new SORRuntimeException("Unexpected type value.");
		if(p==null || c==null )
			throw new NullPointerException();
		this.type = type;
		this.property = p;
		this.rangeClass = c;
	}
	
	
	/**
	 * @return the property
	 */
	public Property getProperty() {
		return property;
	}


	/**
	 * @param property the property to set
	 */
	public void setProperty(Property property) {
		this.property = property;
	}


	/**
	 * @return the hasValueIndividual
	 */
	public Individual getHasValueIndividual() {
		return hasValueIndividual;
	}
	
	public Literal getHasValueLiteral() {
		return hasValueLiteral;
	}

	/**
	 * @return the rangeClass
	 */
	public Concept getRangeClass() {
		return rangeClass;
	}

	/**
	 * @param rangeClass the rangeClass to set
	 */
	public void setRangeClass(Concept rangeClass) {
		this.rangeClass = rangeClass;
	}

	
	/**
	 * @return the type
	 */
	public int getType() {
		return type;
	}

	/**
	 * @param type the type to set
	 */
	public void setType(int type) {
		this.type = type;
	}
	
	
	@Override
	public String getDIGSyntax() {
	// A literal value is written as the attribute's equality to its lexical form, with no <some>.
	if(digSyntax==null && hasValueLiteral!=null)
		digSyntax = "<stringequals val=\""+hasValueLiteral.getLexicalForm()+"\">"+property.getDIGSyntax()+"</stringequals>";
	// Reached for all/some restrictions and for hasValue on an individual. With property P and
	// concept C, SOME_VALUES_FROM gives <some>P C</some>; HAS_VALUE with an individual of URI u
	// gives <some>P <iset><individual name="u"/></iset></some>.
	if(digSyntax==null){
		StringBuffer buffer = new StringBuffer();
		switch(type){
		case ALL_VALUES_FROM:
			buffer.append("<all>");
			break;
		case SOME_VALUES_FROM:
		// hasValue on an individual is written as some over a one-element individual set.
		case HAS_VALUE:	
			buffer.append("<some>");
			break;
		}
		if(type!=HAS_VALUE)
			buffer.append(property.getDIGSyntax()+" "+rangeClass.getDIGSyntax());
		else
			buffer.append(property.getDIGSyntax()+" "+"<iset><individual name=\""+hasValueIndividual.getURI()+"\"/></iset>");
		
		switch(type){
		case ALL_VALUES_FROM:
			buffer.append("</all>");
			break;
		case SOME_VALUES_FROM:
		case HAS_VALUE:
			buffer.append("</some>");
			break;
		}
		digSyntax = new String(buffer);
		}
		return digSyntax;
	}
	
	
	@Override
	public int hashCode() {
		// Each constructor sets one value field; if several are set, the later branch wins. The
		// range class contributes its ID times 17 rather than its hash, matching equals, which
		// compares range classes by ID.
		int i=0;
		if(rangeClass!=null)
			i=((int)rangeClass.getID())*17;
		if(hasValueIndividual!=null)
			i= hasValueIndividual.hashCode();
		if(hasValueLiteral!=null)
			i= hasValueLiteral.hashCode();
		
		
		// IDs are cast to int before multiplying, so large IDs wrap.
		return  i+((int)property.getID())*17+type*23;
	}
	
	@Override
	public boolean equals(Object obj) {
		if(obj==null || !(obj instanceof RestrictionConcept))
			return false;
		RestrictionConcept cc = (RestrictionConcept)obj; 
		// For HAS_VALUE the individual is compared first, then the literal, each with its own
		// equals; all/some ranges match only when the range concepts share an ID.
		if(cc.getType()!=type)
			return false;
		else if(cc.getProperty().getID()!=property.getID())
			return false;
		else if(type==HAS_VALUE  && hasValueIndividual!=null  && hasValueIndividual.equals(cc.getHasValueIndividual()))
				return true;
		else if(type==HAS_VALUE  && hasValueLiteral!=null  && hasValueLiteral.equals(cc.getHasValueLiteral()))
			return true;
		else if(type!=HAS_VALUE && rangeClass.getID()==cc.getRangeClass().getID())
			return true;
		else
			return false;
	}
	
	@Override
	public String toString() {
		// Prints the individual when one is set, otherwise the literal.
		if(type==HAS_VALUE)
			return "{HasValue " + property + " " + (hasValueIndividual!=null?hasValueIndividual.toString():hasValueLiteral.toString())+ "}";
		return (type==ALL_VALUES_FROM? "{AllValuesFrom ":"{SomeValuesFrom ")+property+" "+rangeClass+"}";
	}
}
