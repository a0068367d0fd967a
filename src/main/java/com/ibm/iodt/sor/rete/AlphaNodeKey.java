/*
 * Normalizes a binding pattern over a tuple mapping into constraints, so that equal patterns give
 * equal keys and an existing alpha node can be reused. A Long binding is kept as a constant. The
 * first occurrence of an Integer variable stays null like an unbound element, and each later
 * occurrence stores the index of the first, so the variable ids themselves are dropped. For
 * example, bindings {9, null, 9, 3L} give {null, null, 0, 3L}, the same as {4, null, 4, 3L}.
 */
package com.ibm.iodt.sor.rete;

import com.ibm.iodt.sor.utils.SORRuntimeException;

import java.util.Arrays;
import java.util.HashMap;

/**
 * In order to reuse existing {@link AlphaNode}, the {@link AlphaNode} should have a key for indexing
 * {@link AlphaNode}s.
 * 
 */
public class AlphaNodeKey {
  TupleMapping tuple;
  Object[] constraints;

  AlphaNodeKey(TupleMapping tuple, Object[] bindings) {
    if (bindings.length != tuple.getElementCount()) {
      throw new SORRuntimeException("The length of bindings does not match the number of elements");
    }
    this.tuple = tuple;
    this.constraints = new Object[bindings.length];

    HashMap<Integer, Integer> vIDMap = new HashMap<Integer, Integer>();
    for (int i = 0; i < bindings.length; i++) {
      if (bindings[i] == null) {
        continue;
      } else if (bindings[i] instanceof Long) {
        constraints[i] = bindings[i];
      } else if (bindings[i] instanceof Integer) {
        Integer pos = vIDMap.get(bindings[i]);
        if (pos == null) {
          // not found in the map, add the current position
          vIDMap.put((Integer) bindings[i], i);
        } else {
          // entry exists
          constraints[i] = pos;
        }
      } else {
        throw new SORRuntimeException("Only Integer and Long objects are allowed in binding definitaions.");
      }

    }
  }

  /**
   * Rebuilds the key of an existing node: all-null constraints for an original node, a copy of the
   * constraints for a filtered one.
   */
  AlphaNodeKey(AlphaNode node) {
    tuple = node.getTuple();
    if (node instanceof AlphaNodeOriginal) {
      constraints = new Object[tuple.getElementCount()];
    } else if (node instanceof AlphaNodeFiltered) {
      constraints = ((AlphaNodeFiltered) node).getConstraints().clone();
    } else {
      throw new SORRuntimeException("Unexpected AlphaNode object");
    }
  }

  @Override
  public boolean equals(Object o) {
    if (o == null || !(o instanceof AlphaNodeKey))
      return false;
    AlphaNodeKey a = (AlphaNodeKey) o;
    if (!tuple.equals(a.tuple)) {
      return false;
    }

    if (!Arrays.equals(constraints, a.constraints)) {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    // Both parts hash by content, matching equals on the tuple and the array elements.
    return (tuple.hashCode() * 31) ^ Arrays.hashCode(constraints);
  }

  /**
   * True when any element is fixed to a constant or equated to an earlier one.
   */
  boolean isFiltered() {
    for (int i = 0; i < constraints.length; i++) {
      if (constraints[i] != null)
        return true;
    }
    return false;
  }
}
