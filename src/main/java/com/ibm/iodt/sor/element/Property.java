package com.ibm.iodt.sor.element;

/**
 * Property whose kind and characteristics are packed as bit flags in one short.
 */
public class Property extends Entity {
	protected String uri;
	protected short type = NONE;
	/**
	 * Property Characteristics
	 */
	public static final short NONE						=0;
	public static final short TRANSITIVE 					=1;
	public static final short SYMMETRIC 					=2;
	public static final short FUNCTIONAL 					=4;
	public static final short INVERSE_FUNCTIONAL 			=8;
	public static final short DATATYPE_PROPERTY 			=16;
	public static final short OBJECT_PROPERTY 			=32;
	public static final short ANNOTATION_PROPERTY 			=64;
	
	public static final short ALL		=	127;
	
	public Property(long id, String uri, short type) {
		super(id);
		this.uri = uri;
		this.type = type;
	}
	/**
	 * @return the URI of this Property
	 */
	public String getURI(){
		return uri;
	}
	/**
	 * @param type the type to set
	 */
	public void setType(short type) {
		this.type = type;
	}
	/**
	 * @param type the type to add
	 */
	public void addType(short type) {
		this.type |= type;
	}
	/**
	 * @return the type of this property
	 */
	public short getType() {
		return type;
	}
	
	/**
	 * @return true if this property is a object property
	 */
	public boolean isObjectProperty(){
		// A property may carry several kind bits at once; each test looks at one bit only.
		if((type&OBJECT_PROPERTY)!=0)
			return true;
		else
			return false;
	}
	/**
	 * @return true if this property is a datatype property
	 */
	public boolean isDatatypeProperty(){
		if((type&DATATYPE_PROPERTY)!=0)
			return true;
		else
			return false;
	}
	
	
	
	
	/**
	 * @return true if this property is transitive
	 */
	public boolean isTransitive(){
		if((type&TRANSITIVE)!=0)
			return true;
		else
			return false;
	}
	/**
	 * @return true if this property is symmetric
	 */
	public boolean isSymmetric(){
		if((type&SYMMETRIC)!=0)
			return true;
		else
			return false;
	}
	/**
	 * @return true if this property is functional
	 */
	public boolean isFunctional(){
		if((type&FUNCTIONAL)!=0)
			return true;
		else
			return false;
	}
	/**
	 * @return true if this property is inverse-functional
	 */
	public boolean isInverseFunctional(){
		if((type&INVERSE_FUNCTIONAL)!=0)
			return true;
		else
			return false;
	}
	
	/**
	 * @return true if this property is annotation property
	 */
	public boolean isAnnotationProperty(){
		if((type&ANNOTATION_PROPERTY)!=0)
			return true;
		else
			return false;
	}
	
	
	
	/**
	 *  make this property transitive
	 */
	public void setTransitive(){
		this.type |= TRANSITIVE;
	}
	/**
	 *  make this property symmetric
	 */
	public void setSymmetric(){
		this.type |= SYMMETRIC;
	}
	/**
	 *  make this property functional
	 */
	public void setFunctional(){
		this.type |= FUNCTIONAL;
	}
	/**
	 *  make this property inverse-functional
	 */
	public void setInverseFunctional(){
		this.type |= INVERSE_FUNCTIONAL;
	}
	
	/**
	 * set this property as a datatype property
	 */
	public void setDatatypeProperty(){
		this.type|= DATATYPE_PROPERTY;
	}
	/**
	 * set this property as a object property
	 */
	public void setObjectProperty(){
		this.type|= OBJECT_PROPERTY;
	}
	
	
	
	/**
	 * set this property as a annotation property
	 */
	public void setAnnotationProperty(){
		this.type|= ANNOTATION_PROPERTY;
	}	
	
	
	
	/**
	 * Cache for the DIG text, built on the first call.
	 */
	private String DIGSyntax;
	/**
	 * @return the DIG syntax corresponding to the Property entity
	 */
	public String getDIGSyntax() {
		if(DIGSyntax==null){
			// Datatype properties become attributes; every other property, including annotation
			// properties, becomes a role atom.
			if(isDatatypeProperty())
				DIGSyntax=	new StringBuilder("<attribute name=\"").append(getURI()).append("\"/>").toString() ;
			else
				DIGSyntax = new StringBuilder("<ratom name=\"").append(getURI()).append("\"/>").toString() ;
			
		}
		return DIGSyntax;
	}
	
	@Override
	public String toString() {
		return uri;
	}
	
}
