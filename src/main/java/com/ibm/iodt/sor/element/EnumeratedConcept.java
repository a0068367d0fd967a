package com.ibm.iodt.sor.element;

import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeSet;

/**
 * Class given by listing its individuals, kept sorted by individual ID.
 */
public class EnumeratedConcept extends Concept {
	protected TreeSet<Individual> individualSet = new TreeSet<Individual>(new Comparator<Individual>(){
		public int compare(Individual o1, Individual o2) {
			// Individuals with the same ID compare as equal, so a second one with that ID is not
			// added.
			return o1.getID() < o2.getID() ? -1 : (o1.getID() == o2.getID() ? 0 : 1);
		}
	});
	
	public EnumeratedConcept(long id) {
		super(id);
	}
	
	/**
	 * @return the Collection of Inidividuals contained by this EnumeratedConcept
	 */
	public Collection<Individual> getIndividuals(){
		// Returns the internal set itself, so adding to it skips the null check.
		return individualSet;
	}
	
	/**
	 * Add an Individual to this EnumeratedConcept 
	 * @param individual the Individual to be added 
	 */
	public void addIndividual(Individual individual){
		if(individual==null)
			throw new NullPointerException();
		individualSet.add(individual);
		digSyntax = null;
	}
	
	/**
	 * Add a collection of Individual to this EnumeratedConcept
	 * @param c the collection of Individuals to be added
	 */
	public void addIndividuals(Collection<Individual> c){
		Iterator<Individual> iter = c.iterator();
		while(iter.hasNext()){
			addIndividual(iter.next());
		}
	}
	
	@Override
	public String getDIGSyntax() {
		// Cached until an individual is added; individuals are written in ascending ID order inside <iset>.
		if(digSyntax == null){
			StringBuffer buffer = new StringBuffer();
			buffer.append("<iset>");
			Iterator<Individual> iter = individualSet.iterator();
			while(iter.hasNext()){
				buffer.append(new StringBuilder("<individual name=\"").append(iter.next().getURI()).append("\"/>").toString());
			}
			buffer.append("</iset>");
			digSyntax = buffer.toString();
		}
		return digSyntax;
	}

	@Override
	public int hashCode() {
		return individualSet.hashCode();
	}
	@Override
	public boolean equals(Object obj) {
		if(obj==null || !(obj instanceof EnumeratedConcept))
			return false;
		EnumeratedConcept cc = (EnumeratedConcept)obj;
		// Equal when both sets hold the same individuals; the IDs of the two concepts are not
		// compared.
		return individualSet.equals(cc.individualSet);
	}
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("{OneOf");
		Iterator<Individual> iter = individualSet.iterator();
		while(iter.hasNext()){
			sb.append(" ");
			sb.append(iter.next());
		}
		sb.append("}");
		return sb.toString();
	}
}
