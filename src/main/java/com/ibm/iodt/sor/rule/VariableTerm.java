/*
 * Term for a rule variable, stored without its leading question mark and printed with it, so
 * expression x prints as ?x.
 */
package com.ibm.iodt.sor.rule;

public class VariableTerm extends Term{

	private String exp;
	
	public VariableTerm(int type, String exp){
		this.type = type;
		this.exp = exp;
	}
	
	public String getExpression(){
		return exp;
	}

	public void setExpression(String exp){
		this.exp = exp;
	}
	
	/**
	 * Compares expressions only, not the type field; if the other term's expression is null, this
	 * call throws NullPointerException.
	 */
	public boolean equals(Object obj) {
	    boolean result = false;
        if (obj != null && obj instanceof VariableTerm) {
            result = ((VariableTerm)obj).getExpression().equals(exp);
        }
        return result;
    }

	/**
	 * Hashes the expression alone, as equals compares only that, and gives 0 for null.
	 */
	public int hashCode() {
        return exp == null ? 0 : exp.hashCode();
    }

	public String toString() {
	    StringBuilder sb = new StringBuilder();
        sb.append("?").append(exp);
        return sb.toString();
    }
}
