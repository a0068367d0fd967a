/*
 * Base for rule terms. It carries an int kind, one of VARIABLE, LITERAL or INDIVIDUAL, and static
 * factories that pair each kind with its subclass. newVariableTerm lower-cases the expression,
 * whereas RuleParser calls the VariableTerm constructor directly and keeps the case.
 */
package com.ibm.iodt.sor.rule;

public abstract class Term {
    public static final int VARIABLE = 0;
    public static final int LITERAL = 1;
    public static final int INDIVIDUAL = 2;
    
	protected int type;
	
	public static Term newVariableTerm(String exp){
        return new VariableTerm(VARIABLE, exp.toLowerCase());
    }
    
    public static Term newIndividualTerm(String uri){
        return new IndividualTerm(INDIVIDUAL, uri);
    }
    
    public static Term newLiteralTerm(String lexical, String lang, 
            String datatype){
        return new LiteralTerm(LITERAL, lexical, lang, datatype);
    }
	
	public int getType(){
		return type;
	}
	
	public abstract boolean equals (Object obj);
	
	public abstract String toString();
}
