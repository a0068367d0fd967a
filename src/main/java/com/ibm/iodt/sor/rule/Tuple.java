/*
 * Base for rule tuples that holds only the user-defined flag, set by the constructor and
 * changeable later through definedByUser(boolean).
 */
package com.ibm.iodt.sor.rule;

public abstract class Tuple {

    protected boolean definedByUser;

    public Tuple(boolean definedByUser) {
        this.definedByUser = definedByUser;
    }

    public boolean isDefinedByUser() {
        return this.definedByUser;
    }

    public void definedByUser(boolean definedByUser) {
        this.definedByUser = definedByUser;
    }

    public abstract boolean equals (Object obj);

    public abstract String toString();
}
