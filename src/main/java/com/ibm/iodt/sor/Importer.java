package com.ibm.iodt.sor;

import antlr.RecognitionException;
import antlr.TokenStreamException;

import com.ibm.iodt.sor.utils.SORConcurrencyException;
import com.ibm.iodt.sor.utils.SORException;

import java.io.InputStream;

import org.eclipse.eodm.owl.OWLOntology;

/**
 * Importer is an interface to a client of SoR 
 * for importing OWL/NTriple data into a Ontology Store.
 * 
 *
 * @see OntologyStoreManager
 * @see SPARQLQueryEngine
 */

public interface Importer {
	
	/**
	 * import NTriple data from urlNTripleFile into the RDF graph whose URI is graphURI.
	 * 
	 * @param urlNTripleFile
	 * @param graphURI
	 * @return
	 * @throws SORException
	 * @throws RecognitionException
	 * @throws TokenStreamException
	 * @throws SORConcurrencyException
	 */
	public boolean loadNTriple(String urlNTripleFile, String graphURI) throws SORException, RecognitionException, TokenStreamException, SORConcurrencyException;
	
	/**
	 * import OWL DL data from EODM model into the RDF graph whose URI is graphURI.
	 * 
	 * @param owlOntology
	 * @param isOverWrite
	 * @param graphURI
	 * @param option the loading option
	 * @return
	 * @throws SORException
	 * @throws SORConcurrencyException
	 */
	public boolean loadEODMModel(OWLOntology owlOntology, boolean isOverWrite, String graphURI, int option) throws SORException, SORConcurrencyException;
	
	/**
	 * import OWL DL data from EODM model into the default graph.
	 * @param owlOntology
	 * @param isOverWrite
	 * @param option
	 * @return
	 * @throws SORException
	 * @throws SORConcurrencyException
	 */
	public boolean loadEODMModel(OWLOntology owlOntology, boolean isOverWrite, int option) throws SORException, SORConcurrencyException;
	
	/**
	 * 
	 * @param urlOWLFile
	 * @param isOverWrite
	 * @param graphURI
	 * @param option
	 * @return
	 * @throws SORException
	 * @throws SORConcurrencyException
	 */
	public boolean loadOWLDocument(String urlOWLFile, boolean isOverWrite, String graphURI, int option) throws SORException, SORConcurrencyException;
	
	/**
	 * loads into the default graph
	 * @param urlOWLFile
	 * @param isOverWrite
	 * @param option
	 * @return
	 * @throws SORException
	 * @throws SORConcurrencyException
	 */
	public boolean loadOWLDocument(String urlOWLFile, boolean isOverWrite, int option) throws SORException, SORConcurrencyException;
	
	/**
	 * 
	 * @param inputStream: the OWL document
	 * @param ontologyURI: the URI Reference of the ontology
	 * @param isOverWrite
	 * @param graphURI
	 * @param option
	 * @return
	 * @throws SORException
	 * @throws SORConcurrencyException
	 */
	public boolean loadOWLDocument(InputStream inputStream, String ontologyURI, boolean isOverWrite, String graphURI, int option) throws SORException, SORConcurrencyException;
	
	/**
	 * loads into the default graph
	 * @param inputStream: the OWL document
	 * @param ontologyURI: the URI Reference of the ontology
	 * @param isOverWrite
	 * @param option
	 * @return
	 * @throws SORException
	 * @throws SORConcurrencyException
	 */
	public boolean loadOWLDocument(InputStream inputStream, String ontologyURI, boolean isOverWrite, int option) throws SORException, SORConcurrencyException;
	
	/**
	 * add <subjectURI, predicateURI, objectURI> to default graph
	 * @param subjectURI
	 * @param predicateURI
	 * @param objectURI
	 * @return
	 * @throws SORException
	 * @throws SORConcurrencyException
	 */
	public boolean loadTriple(String subjectURI,
						   String predicateURI,
						   String objectURI) throws SORException, SORConcurrencyException;
}
