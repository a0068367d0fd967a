package com.ibm.iodt.sor.inference;

import com.ibm.iodt.sor.utils.SORException;

/**
 * <p> This interface defines the behaviors of this TBoxEngine
 */

public interface TBoxEngine {
	/**
	 * Sets up the engine against a database URL and schema databases; returns a success flag.
	 */
	public boolean initialize(String dbUrl, String[] schemaDB, String owlLanguage, boolean loadABox) throws SORException ;
  public boolean doTBoxInference() throws SORException;
  public void clear();
}
