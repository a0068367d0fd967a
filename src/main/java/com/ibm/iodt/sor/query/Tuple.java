/*
 * Parse-chain node holding one subject with its property list, linked through next to the
 * following Prefix or Tuple.
 */
package com.ibm.iodt.sor.query;

public class Tuple extends Node {
	public Individual subject;
	public Property property;
	public Node next;
	public Tuple( Individual subject, Property property, Node next ){
		this.subject = subject;
		this.property = property;
		this.next = next;
	}
}
