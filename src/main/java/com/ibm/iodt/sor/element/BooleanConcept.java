package com.ibm.iodt.sor.element;

import com.ibm.iodt.sor.utils.SORRuntimeException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Intersection, union or complement over a list of member concepts.
 */
public class BooleanConcept extends Concept {
	//The member concepts
	protected ArrayList<Concept> memberConcepts = new ArrayList<Concept>();
	
	//The possible types of a boolean concept
	public static final int INTERSECTION = 300;
	public static final int UNION		= 	301;
	public static final int COMPLEMENT	=	302;
	
	//The type of this boolean concept which can be one of the three constants listed above
	protected int type;
	
	public BooleanConcept(long id, int type) {
		super(id);
		// The type is checked only here; the DIG and text output assume one of the three values.
		if(type!=INTERSECTION && type!= UNION && type!=COMPLEMENT){
			throw new SORRuntimeException("Unexpected type value.");
		}
		this.type = type;
	}
	
	
	/**
	 * @return a member concept of this boolean concept at a given index
	 */
	public Concept getMemberConcept(int index){
		return memberConcepts.get(index);
	}
	/**
	 * @return the size of the member concepts of this boolean concept
	 */
	public int getMemberSize(){
		return memberConcepts.size();
	}
	/**
	 * Add a member concept to this boolean concept
	 */
	public void addMemberConcept(Concept c){
		// Nulls are rejected so that DIG output and equality can call members without checks.
		if(c==null)
			throw new NullPointerException("Concept is null!");
		memberConcepts.add(c);
	}
	
	/**
	 * Add a collection of member concepts to this boolean concept
	 */
	public void addMemberConcepts(Collection<Concept> c){
		Iterator<Concept> iter = c.iterator();
		while(iter.hasNext()){
			addMemberConcept(iter.next());
		}
	}
	
	/**
	 * @return the type of this boolean concept
	 */
	public int getType(){
		return type;
	}
	
	
	@Override
	public String getDIGSyntax() {
		// Cached on the first call, so members added afterwards do not appear in the DIG text.
		if(digSyntax == null){
			StringBuffer buffer = new StringBuffer();
			switch(type){
			case INTERSECTION:
				buffer.append("<and>");
				break;
			case UNION:
				buffer.append("<or>");
				break;
			case COMPLEMENT:
				buffer.append("<not>");
				break;
			}
			// Each member is followed by a space, e.g. intersection of A and B gives <and><catom
			// name="A"/> <catom name="B"/> </and>.
			for(int i=0;i<memberConcepts.size();i++){
				buffer.append(getMemberConcept(i).getDIGSyntax()+" ");
			}
			switch(type){
			case INTERSECTION:
				buffer.append("</and>");
				break;
			case UNION:
				buffer.append("</or>");
				break;
			case COMPLEMENT:
				buffer.append("</not>");
				break;
			}
			digSyntax = new String(buffer);
		}
		return digSyntax;
	}
	
	@Override
	public int hashCode() {
		// Summed over the members so that the order in which they were added does not matter.
		int h = type*23;
		for(int i=0;i<memberConcepts.size();i++){
			h += getMemberConcept(i).hashCode();
		}
		return h;
	}
	@Override
	public boolean equals(Object obj) {
		// Equal when type and member count match and each member of the other concept equals some
		// member of this one, regardless of order.
		if(obj instanceof BooleanConcept){
			BooleanConcept cc = (BooleanConcept)obj;
			if(cc.getType()!=getType()){
				return false;
			}
			if(cc.getMemberSize()!=getMemberSize())
				return false;
			int i=0,j=0;
			for(i=0;i<cc.getMemberSize();i++){
				for(j=0;j<cc.getMemberSize();j++){
					if(cc.getMemberConcept(i).equals(this.getMemberConcept(j)))
						break;
				}
				// The inner loop ran to the end, so no member of this concept matched.
				if(j==cc.getMemberSize())
					return false;
			}
			return true;
		}
		return false;
	}
	@Override
	public String toString() {
		// Only the first member is printed, so a complement must hold at least one member.
		if(type==COMPLEMENT)
			return "{ComplementOf " + memberConcepts.get(0) +"}";
		StringBuffer sb = new StringBuffer();
		if(type==INTERSECTION)
			sb.append("{IntersectionOf");
		else 
			sb.append("{UnionOf");
		for(int i=0;i<memberConcepts.size();i++){
			sb.append(" ");
			sb.append(memberConcepts.get(i));
		}
		sb.append("}");
		return sb.toString();
	}
}
