/*
 * Holds a parsed literal result: its lexical name, an Individual for its datatype and its language
 * tag. The XML Schema datatype URIs for boolean, double, decimal and integer are kept as static
 * strings.
 */
package com.ibm.iodt.sor.query;

/**
 * this class implement the literal result
 */
public class Literal extends Node {
	Individual type;
	String name;
	String lanTag;

	public Literal(String n, Individual t, String l) {
		name = n;
		type = t;
		lanTag = l;
	}

	public static String type_boolean = "http://www.w3.org/2001/XMLSchema#boolean";
	public static String type_double = "http://www.w3.org/2001/XMLSchema#double";
	public static String type_decimal = "http://www.w3.org/2001/XMLSchema#decimal";
	public static String type_integer = "http://www.w3.org/2001/XMLSchema#integer";
}
