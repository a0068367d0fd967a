/*
 * Stores one prefix name and reference, linked to the following node.
 */
package com.ibm.iodt.sor.query;

public class Prefix extends Node 
{
    String name;
    String ref;
    Node next;

    public Prefix(String n, String r, Node node) 
    {
    	name = n; 
    	ref = r; 
    	next = node; 
    }
}
