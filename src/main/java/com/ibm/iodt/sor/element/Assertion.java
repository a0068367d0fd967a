package com.ibm.iodt.sor.element;

/**
 * Base of the assertions about individuals.
 */
public abstract class Assertion {
	//Whether this assertion is inferred rather than told
	protected boolean isInferred;
}
