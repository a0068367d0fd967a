/*
 * Runs one OWL document load on its own thread. Call setDoc before start, because run reads the
 * file and graph it stores. The run method puts the passed-in manager into batch mode, starts a
 * transaction, loads the document, commits, and then leaves batch mode. If it catches any of the
 * three exception types, it rolls back, turns batch mode off, and prints the trace.
 */
package com.ibm.iodt.sor.db;

import com.ibm.iodt.sor.OntologyStoreManager;
import com.ibm.iodt.sor.utils.SORConcurrencyException;
import com.ibm.iodt.sor.utils.SORException;

import java.io.FileNotFoundException;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class SorThread extends Thread
{
    private static Logger logger = Logger.getLogger(SorThread.class);
    private String name;
    private String file;
    private String graph;
    private OntologyStoreManager ontologyStoreManager;

    public SorThread(String name, OntologyStoreManager osm) throws FileNotFoundException, SORException
    {
	this.name = name;
	this.ontologyStoreManager = osm;
    }
    
    public void setDoc(String fileName, String graphName)
    {
	this.file = fileName;
	this.graph = graphName;
    }
    
    @Override
    public void run()
    {
	logger.info("SOR client " + name + " starts...");
	try
	{
	    ontologyStoreManager.setBatchMode(true);
	    // When startTransaction returns false, nothing is loaded or committed, but batch mode is
	    // still switched off.
	    if (ontologyStoreManager.startTransaction())
	    {
		ontologyStoreManager.loadOWLDocument(this.file, false, this.graph, 0);
		ontologyStoreManager.commit();
	    }
	    ontologyStoreManager.setBatchMode(false);
	}
	catch (SORException e)
	{
	    // Errors from this cleanup are discarded, so the trace printed is always the original
	    // exception's.
	    try {
	        ontologyStoreManager.rollback();
	        ontologyStoreManager.setBatchMode(false);
	    } catch (SORException | SORConcurrencyException e1) {
	    }
	    e.printStackTrace();   
	}
	catch (SORConcurrencyException e)
	{
	    try {
	        ontologyStoreManager.rollback();
	        ontologyStoreManager.setBatchMode(false);
	    } catch (SORException | SORConcurrencyException e1) {
	    }
	    e.printStackTrace();   
	} catch (SQLException e) {
	    try {
	        ontologyStoreManager.rollback();
	        ontologyStoreManager.setBatchMode(false);
	    } catch (SORException | SORConcurrencyException e1) {
	    }
	    e.printStackTrace();   
	}
	logger.info("SOR client " + name + " stops...");
    }
    
}
