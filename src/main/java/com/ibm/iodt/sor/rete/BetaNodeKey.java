package com.ibm.iodt.sor.rete;

import com.ibm.iodt.sor.utils.SORRuntimeException;

import java.util.Arrays;

/**
 * The key used to identify a beta node by its parent nodes, bindings and distinct constraints.
 * 
 */
public class BetaNodeKey {

    BetaNodeKey(BetaNode bParent, AlphaNode aParent, Object[] bindings, int[][] distinctConstraints) {
        // Each element of the alpha tuple must have exactly one binding entry, which may be null
        // for no binding.
        if (bindings.length != aParent.getTuple().getElementCount()) {
            throw new SORRuntimeException("The length of bindings does not match the number of elements of the parent alpha node.");
        }
        this.bParent = bParent;
        this.aParent = aParent;
        // The arrays are kept by reference. Changing them after the key is used in a hash map
        // would break lookups.
        this.bindings = bindings;
        this.distinctConstraints = distinctConstraints;
    }
    
    BetaNodeKey(BetaNode node) {
        this.bParent = node.getBetaParent();
        this.aParent = node.getAlphaParent();
        // This array is the node's own array, so keys rebuilt from a node share it with the node.
        this.bindings = node.getAlphaBinding();
        this.distinctConstraints = node.getDistinctConstraints();
    }
    
    BetaNode bParent;
    AlphaNode aParent;
    Object[] bindings;
    int[][] distinctConstraints;

    /** 
     * Implements equals based on equality of all the properties (parents, bindings and distinct constraints).
     * 
     * @param o The other key.
     * @return True if the keys are equal, and false otherwise.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        } else if (o instanceof BetaNodeKey) {
            BetaNodeKey b = (BetaNodeKey)o;
            // Bindings are compared element by element with equals, so a variable Integer 1 and a
            // constant Long 1 count as different.
            if (((this.bParent == null && b.bParent == null) || (this.bParent != null && this.bParent.equals(b.bParent)))
                && this.aParent.equals(b.aParent) &&
                Arrays.equals(this.bindings, b.bindings) &&
                Arrays.deepEquals(this.distinctConstraints,  b.distinctConstraints)
                ) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }
    
    /**
     * Implements hashCode based on all the properties (parents, bindings and distinct constraints).
     * 
     * @return The hash code.
     */
    @Override
    public int hashCode() {
        // This uses only the fields compared in equals(), so equal keys always hash alike.
        return (this.bParent == null ? 0 : (this.bParent.hashCode() >>> 8)) ^
               (this.aParent.hashCode() >>> 16) ^
               Arrays.hashCode(this.bindings) ^
               Arrays.deepHashCode(this.distinctConstraints);
    }
    
}
