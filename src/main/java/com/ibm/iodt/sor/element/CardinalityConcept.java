/*
 * Represents a cardinality restriction on a property, as an exact, minimum or maximum count, and
 * renders it as DIG XML. getDIGSyntax builds the text once and caches it in the inherited
 * digSyntax field, writing an exact count as the conjunction of an atleast and an atmost element
 * with the same number. Equality and hashing use the type, the property's ID and the count, not
 * the DIG text.
 */
package com.ibm.iodt.sor.element;

import com.ibm.iodt.sor.utils.SORRuntimeException;

public class CardinalityConcept extends Concept {
	public static final int CARDINALITY = 500;
	public static final int MIN_CARDINALITY = 501;
	public static final int MAX_CARDINALITY = 502;
	
	protected int type;
	protected int cardinality;
	protected Property property;
	
	
	public CardinalityConcept(long id, int type, Property p, int cardinality) {
		super(id);
		// Only the three type constants are accepted; the property and the count are not checked
		// here, so a null property fails later in getDIGSyntax, hashCode or equals.
		if(type!=CARDINALITY && type!=MIN_CARDINALITY && type != MAX_CARDINALITY)
			throw new SORRuntimeException("Unexpected type value.");
		this.type = type;
		this.cardinality = cardinality;
		this.property = p;
	}
	
	/**
	 * @return the cardinality of this CardinalityConcept
	 */
	public int getCardinality(){
		return cardinality;
	}
	
	/**
	 * @return the Property of this CardinalityConcept
	 */
	public Property getProperty(){
		return property;
	}
	
	/**
	 * @return the type of this CardinalityConcept
	 */
	public int getType(){
		return type;
	}

	@Override
	public String getDIGSyntax() {
		if(digSyntax == null){
			StringBuffer sb = new StringBuffer();
			switch(type){
			// For count 2 this gives <and><atleast num="2"> P<top/></atleast><atmost num="2">
			// P<top/></atmost></and>, with P being the property's DIG syntax; <top/> as the filler
			// means any value is counted.
			case CARDINALITY:
				sb.append("<and><atleast num=\"");
				sb.append(cardinality);
				sb.append("\"> ");
				sb.append(property.getDIGSyntax());
				sb.append("<top/></atleast>");
				sb.append("<atmost num=\"");
				sb.append(cardinality);
				sb.append("\"> ");
				sb.append(property.getDIGSyntax());
				sb.append("<top/></atmost></and>");
				break;
			case MIN_CARDINALITY:
				sb.append("<atleast num=\"");
				sb.append(cardinality);
				sb.append("\"> ");
				sb.append(property.getDIGSyntax());
				sb.append("<top/></atleast>");
				break;
			case MAX_CARDINALITY:
				sb.append("<atmost num=\"");
				sb.append(cardinality);
				sb.append("\"> ");
				sb.append(property.getDIGSyntax());
				sb.append("<top/></atmost>");
				break;
			}
			digSyntax = sb.toString();
		}
		return digSyntax;
	}	
	@Override
	public int hashCode() {
		// The property ID is a long, so the sum is computed in long and then cut to int; it uses
		// the same three values that equals compares.
		return (int)(cardinality*31 + property.getID()*17 + type*23);
	}
	@Override
	public boolean equals(Object obj) {
		if(obj instanceof CardinalityConcept){
			CardinalityConcept cc = (CardinalityConcept)obj;
			// Properties match by ID alone, not by object or URI.
			if(cc.getType()==type && cc.getProperty().getID()==property.getID() && cc.getCardinality()==cardinality)
				return true;
			else 
				return false;
		}
		return false;
	}
	@Override
	public String toString() {
		return ( type==CARDINALITY? "{Cardinality ":((type==MIN_CARDINALITY)?"{MinCardinality " : "{MaxCardinality ")) + property + " "+cardinality+"}";
	}
}
