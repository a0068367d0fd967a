/*
 * Holds a predicate and its object list, linked to the next property to form a chain.
 */
package com.ibm.iodt.sor.query;

public class Property 
{
    public Individual predicate;
    public NodeList object;
    public Property next;

    public Property(Individual individual, NodeList nodeList, Property property) 
    {
    	predicate = individual; 
    	object = nodeList; 
    	next = property; 
    }
}
