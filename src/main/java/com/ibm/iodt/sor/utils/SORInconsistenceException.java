package com.ibm.iodt.sor.utils;

/**
 * Exception being thrown when rolling back data when there is data
 * inconsistent in the local SOR and the Database. This can happen
 * when the underlying database module gets changed outside the SOR
 * or there is something wrong with database. <br>
 */
public class SORInconsistenceException extends RuntimeException {


	/** The SORInconsistenceException version */
	private static final long serialVersionUID = 5103270359681068596L;
	
	/** Create a default SORInconsistenceException */
	public SORInconsistenceException() {
	}

	/** Create a new SORInconsistenceException with the specified message */
	public SORInconsistenceException(String msg) {
		// Unchecked, unlike SORConcurrencyException, so it propagates without being declared. The
		// serialVersionUID must stay unchanged for serialized instances to remain readable.
		super(msg);
	}

	/** Create a new SORInconsistenceException with the specified cause */
	public SORInconsistenceException(Throwable cause) {
		super(cause);
	}

	/** Create a new SORInconsistenceException with the message and error cause */
	public SORInconsistenceException(String msg, Throwable cause) {
		super(msg, cause);
	}

}
