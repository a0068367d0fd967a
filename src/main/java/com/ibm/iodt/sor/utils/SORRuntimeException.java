package com.ibm.iodt.sor.utils;

/**
 * The unchecked exception of the ontology store, for invalid arguments and
 * states found by the SQL builder, the query translator and the rete engine.
 */
public class SORRuntimeException extends RuntimeException {

	/** The SORRuntimeException version */
	private static final long serialVersionUID = -6187208811427290544L;

	/** Create a new SORRuntimeException with the specified message */
	public SORRuntimeException(String msg) {
		super(msg);
	}

	/** Create a new SORRuntimeException with the specified cause */
	public SORRuntimeException(Throwable cause) {
		super(cause);
	}

	/** Create a new SORRuntimeException with the message and error cause */
	public SORRuntimeException(String msg, Throwable cause) {
		super(msg, cause);
	}

}
