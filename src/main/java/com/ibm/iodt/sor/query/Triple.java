/*
 * One flattened statement of strings. isLiteral marks a literal object, and datatype and lanTag
 * are null when absent. toString gives a tab-indented line such as "s p o ^^t".
 */
package com.ibm.iodt.sor.query;

public class Triple {
	String subject;
	String predicate;
	String object;
	String datatype;
	String lanTag;
	boolean isLiteral;
	
	public Triple( String subject, String predicate, String object, boolean isLiteral, String datatype, String lanTag ) {
		this.subject = subject;
		this.predicate = predicate;
		this.object = object;
		this.isLiteral = isLiteral;
		this.datatype = datatype;
		this.lanTag = lanTag;
	}
	
	public String toString(){
		String res = subject + " " + predicate + " " + object;
		if( datatype != null ) {
			res += " ^^" + datatype;
		}
		if( lanTag != null ) {
			res += " @" + lanTag;
		}
		return "\t" + res;
	}
}
