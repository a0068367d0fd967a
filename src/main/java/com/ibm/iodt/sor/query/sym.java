/*
 * Integer token codes for the terminal symbols of the Turtle grammar (prefix, punctuation, names,
 * IRIs and literal kinds), with EOF at 0 and error at 1; every code is distinct.
 */
package com.ibm.iodt.sor.query;

public class sym
{
  public static final int LANGTAG = 14;
  public static final int SEMI = 4;
  public static final int DECIMAL = 16;
  public static final int UP = 5;
  public static final int PREFIX = 2;
  public static final int PNAME_NS = 10;
  public static final int COLON = 19;
  public static final int RIGHTBNODE = 7;
  public static final int LEFTBNODE = 6;
  public static final int STRING = 13;
  public static final int EOF = 0;
  public static final int error = 1;
  public static final int DOT = 3;
  public static final int PNAME_LN = 11;
  public static final int IRI_REF = 12;
  public static final int BOOL = 18;
  public static final int INTEGER = 15;
  public static final int LEFTLIST = 8;
  public static final int RIGHTLIST = 9;
  public static final int DOUBLE = 17;
}
