package com.ibm.iodt.sor.nt;

/**
 * Abstract base class of N-Triples terms.
 */
public abstract class Term {
}
