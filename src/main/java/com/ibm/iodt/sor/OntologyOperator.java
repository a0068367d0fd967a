/*
 * Declares matched add and delete operations for classes, class subsumption, datatype and object
 * role assertions, type-of assertions and individuals. Every method takes the target graph URI as
 * its first argument, returns a boolean and may throw SORException or SORConcurrencyException.
 */
package com.ibm.iodt.sor;

import com.ibm.iodt.sor.utils.SORConcurrencyException;
import com.ibm.iodt.sor.utils.SORException;

/**
 * Operator is an interface to a client of SoR 
 * for executing axiom statements on an ontology stored in the repository.
 */
public interface OntologyOperator {

	public boolean addClass(String graphURI, String classURI) throws SORException, SORConcurrencyException;
	public boolean deleteClass(String graphURI, String classURI) throws SORException, SORConcurrencyException;
	/**
	 * The subsumer URI comes before the subsumee URI in both the add and the delete form.
	 */
	public boolean addClassSubsumption(String graphURI, String subsumerURI, String subsumeeURI) throws SORException, SORConcurrencyException;
	public boolean deleteClassSubsumption(String graphURI, String subsumerURI, String subsumeeURI) throws SORException, SORConcurrencyException;
	/**
	 * The object is a literal described by the value, its datatype URI and a language string, in
	 * that order.
	 */
	public boolean addDatatypeRoleAssertion(String graphURI, String subjectIndividualURI, String predicateRoleURI, 
					   					 	String objectDataValueLiteral, String datatypeURI,String dataValueLanguage) 
						throws SORException, SORConcurrencyException;
	
	/**
	 * The last parameter takes the position that dataValueLanguage holds in
	 * addDatatypeRoleAssertion.
	 */
	public boolean deleteDatatypeRoleAssertion(String graphURI, String subjectIndividualURI, String predicateRoleURI, 
					   					 	   String objectDataValueLiteral, String datatypeURI, String languageTag) 
				throws SORException, SORConcurrencyException;
	
	/**
	 * The object is an individual URI, not a literal, so there are no datatype or language
	 * arguments.
	 */
	public boolean addObjectRoleAssertion(String graphURI, String subjectIndividualURI, String predicateRoleURI, 
										  String objectIndividualURI) 
							   throws SORException, SORConcurrencyException;
	
	public boolean deleteObjectRoleAssertion(String graphURI, String subjectIndividualURI, String predicateRoleURI, 
										     String objectIndividualURI)  
							throws SORException, SORConcurrencyException;

	/**
	 * The individual URI comes before the concept URI in both the add and the delete form.
	 */
	public boolean addTypeOfAssertion(String graphURI, String instanceOfURI, String conceptURI) throws SORException, SORConcurrencyException;
	public boolean deleteTypeOfAssertion(String graphURI, String instanceOfURI, String conceptURI) throws SORException, SORConcurrencyException;
	/**
	 * Individuals are named by URI alone within the graph.
	 */
	public boolean addIndividual(String graphURI, String individualURI) throws SORException, SORConcurrencyException;
	public boolean deleteIndividual(String graphURI, String individualURI) throws SORException, SORConcurrencyException;
}
