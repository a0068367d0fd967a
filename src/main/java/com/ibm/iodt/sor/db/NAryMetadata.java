/*
 * Plain data holder of public fields with no methods of its own.
 */
package com.ibm.iodt.sor.db;

import com.ibm.iodt.sor.element.Property;

public class NAryMetadata {
  public int id;
  public Property property;
  public Property[] cProperties;
  public int hierarchyCondition;
  public int hierarchyID;
}
