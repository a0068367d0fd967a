/*
 * Holds a literal value: a lexical form with either a language tag or a datatype, never both,
 * where the empty string marks no language tag. The constructor enforces this and shortens long
 * lexical forms. Equality and hashing use the value parts, not the ID, and toString writes
 * "text"^^<datatype> or "text"@tag.
 */
package com.ibm.iodt.sor.element;

import com.ibm.iodt.sor.utils.SORRuntimeException;

public class Literal extends Entity {
	protected Datatype datatype;
	protected String langTag;
	protected String lexical;
	
	
	public Literal(long id, String lexicalForm, String langTag, Datatype datatype) {
		super(id);
		// A null tag is rejected; a null lexicalForm would throw NullPointerException at the
		// length check.
		if(langTag==null)
			throw new SORRuntimeException("Language cannot be null! Use empty string instead!");
		if(!langTag.equals("") && datatype!=null)
			throw new SORRuntimeException("A literal cannot have both language tag and datatype.");
		// A 2000-character form keeps its first 1950 characters; shorter forms are kept whole, and
		// equality then sees the shortened text.
		if(lexicalForm.length()>1950)
			lexicalForm = lexicalForm.substring(0,1950);
		this.lexical = lexicalForm;
		this.langTag = langTag;
		this.datatype = datatype;
	}
	
	/**
	 * @return the language tag of this Literal
	 */
	public String getLangTag(){
		return langTag;
	}
	/**
	 * @return the lexical form of this Literal
	 */
	public String getLexicalForm(){
		return this.lexical;
	}
	
	/**
	 * @return the Datatype of this Literal, or null if it has none
	 */
	public Datatype getDatatype(){
		return datatype;
	}

	@Override
	public int hashCode() {
		return (datatype==null?0:datatype.hashCode()*3)+lexical.hashCode()+langTag.hashCode()*5;
	}

	@Override
	public boolean equals(Object obj) {
		if(obj==null || !(obj instanceof Literal))
			return false;
		Literal li = (Literal)obj;
		// Datatype does not override equals, so datatypes match only when both literals hold the
		// same Datatype object.
		if((datatype==null?li.getDatatype()==null:datatype.equals(li.getDatatype())) && li.getLexicalForm().equals(lexical) && li.getLangTag().equals(langTag))
			return true;
		else 
			return false;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("\"");
		sb.append(this.lexical);
		sb.append("\"");
		// The datatype is checked first; the constructor guarantees the tag is empty whenever a
		// datatype is set.
		if(datatype!=null){
			sb.append("^^<");
			sb.append(datatype);
			sb.append(">");
		}
		else{
			if(!langTag.equals("")){
				sb.append("@");
				sb.append(langTag);
			}
		}
		return sb.toString();
	}
}
