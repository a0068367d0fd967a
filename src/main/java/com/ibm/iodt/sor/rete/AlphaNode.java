/*
 * Base for working-memory nodes that carry a tuple mapping. Each node exposes a data or a delta
 * table, its element columns and a graph-ID column, picked by an isDelta flag, for use by child
 * beta nodes. Adding a child that is already present, or removing one that is absent, raises a
 * runtime exception.
 */
package com.ibm.iodt.sor.rete;

import com.ibm.iodt.sor.db.sql.AbstractTableSingle;
import com.ibm.iodt.sor.db.sql.SQLExpression;
import com.ibm.iodt.sor.utils.SORRuntimeException;

import java.util.TreeSet;

/**
 * AlphaNode represents a tuple in tuple pool (working memory). One {@link TupleMapping} may be
 * associated with multiple AlphaNodes.
 * 
 */
public abstract class AlphaNode extends Node {
  protected TupleMapping tuple;

  AlphaNode(int id, ReteGraph graph) {
    super(id, graph);
  }

  TupleMapping getTuple() {
    return tuple;
  }

  abstract AbstractTableSingle getTable(boolean isDelta);

  abstract SQLExpression getColumn(boolean isDelta, int pos);

  abstract SQLExpression getGraphIDColumn(boolean isDelta);

  abstract boolean isDataEmpty();

  void addChild(BetaNode bChild) {
    if (!bChildren.add(bChild)) {
      throw new SORRuntimeException("Cannot add the same child twice.");
    }
  }

  void removeChild(BetaNode bChild) {
    if (!bChildren.remove(bChild)) {
      throw new SORRuntimeException("The node to be removed is not one of the children nodes.");
    }
  }

  /**
   * Subclasses iterate this set to propagate changes, and an empty set is what
   * AlphaNodeFiltered.isRemovable tests.
   */
  protected TreeSet<BetaNode> bChildren = new TreeSet<BetaNode>();
}
