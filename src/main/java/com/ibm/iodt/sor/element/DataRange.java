package com.ibm.iodt.sor.element;

import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeSet;

/**
 * Enumerated set of literals, kept sorted by literal ID.
 */
public class DataRange extends Entity {

	// The literals of this DataRange
	protected TreeSet<Literal> literalSet = new TreeSet<Literal>(new Comparator<Literal>(){
		public int compare(Literal o1, Literal o2) {
			// Literals with the same ID compare as equal, so a second one with that ID is not
			// added.
			return o1.getID()<o2.getID() ? -1 : (o1.getID()==o2.getID() ? 0 : 1);
		}
	});
	
	public DataRange(long id) {
		super(id);
	}
	/**
	 * Add a literal
	 * @param l the Literal to be added
	 */
	public void addLiteral(Literal l){
		if(l==null)
			throw new NullPointerException("Literal is null.");
		literalSet.add(l);
	}
	
	/**
	 * Add a collection of Literals
	 * @param c the Collection of literals
	 */
	public void addLiterals(Collection<Literal> c){
		Iterator<Literal> iter = c.iterator();
		while(iter.hasNext()){
			addLiteral(iter.next());
		}
	}
	
	/**
	 * @return the Collection of literals in this DataRange
	 */
	public Collection<Literal> getLiterals(){
		// Returns the internal set itself, so adding to it skips the null check in addLiteral.
		return literalSet;
	}

	@Override
	public int hashCode() {
		return literalSet.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		// Equal when both sets hold the same literals.
		if(obj==null || !(obj instanceof DataRange))
			return false;
		return ((DataRange)obj).literalSet.equals(literalSet);
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("{OneOf ");
		Iterator<Literal> iter = literalSet.iterator();
		while(iter.hasNext()){
			sb.append(" "); 
			sb.append(iter.next());
		}
		sb.append("}");
		return sb.toString();
	}
}
