package com.ibm.iodt.sor.utils;

/**
 * The checked exception of the ontology store: an operation could not be
 * carried out, e.g. a database, parser or configuration error. It is
 * neither a super- nor a subclass of SORConcurrencyException.
 */
public class SORException extends Exception {

	/** The SORException version */
	private static final long serialVersionUID = 2377745124190364316L;

	/** Create a new SORException with the specified message */
	public SORException(String msg) {
		super(msg);
	}

	/** Create a new SORException with the specified cause */
	public SORException(Throwable cause) {
		super(cause);
	}

	/** Create a new SORException with the message and error cause */
	public SORException(String msg, Throwable cause) {
		super(msg, cause);
	}

}
