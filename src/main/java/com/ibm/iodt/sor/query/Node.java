package com.ibm.iodt.sor.query;

/**
 * base class of the parsed result nodes
 */
public abstract class Node {
}
