package com.ibm.iodt.sor.utils;

/**
 * A query could not execute due to complexity, costing, 
 * timing issues. Another of more than query is currently 
 * accessing writing to the cache.  You might retry a query 
 * again, possibly in a number of iterations of waiting 
 * to see if the current cache page is unlocked.   
 */
public class SORConcurrencyException extends Exception {


	/** The SORConcurrencyException version */
	private static final long serialVersionUID = 4999288572046442839L;
	
	/** Create a default SORConcurrencyException */
	public SORConcurrencyException() {
	}

	/** Create a new SORConcurrencyException with the specified message */
	public SORConcurrencyException(String msg) {
		// A checked exception, so callers must catch or declare it. The serialVersionUID must stay
		// unchanged for serialized instances to remain readable.
		super(msg);
	}

	/** Create a new SORConcurrencyException with the specified cause */
	public SORConcurrencyException(Throwable cause) {
		super(cause);
	}

	/** Create a new SORConcurrencyException with the message and error cause */
	public SORConcurrencyException(String msg, Throwable cause) {
		super(msg, cause);
	}

}
