package com.ibm.iodt.sor.db;

/**
 * A ParameterPair consists of a column name and its corresponding value.
 * 
 */
class ParameterPair {
  /**
   * The constructor is chosen by the argument's static type: 5 gives INT_TYPE, 5L gives LONG_TYPE,
   * and (short) 5 gives SHORT_TYPE.
   */
  public static final int LONG_TYPE = 0;

  public static final int STRING_TYPE = 1;

  public static final int INT_TYPE = 2;

  public static final int SHORT_TYPE = 3;

  public static final int DOUBLE_TYPE = 4;

  /**
   * A bare null value argument picks the String constructor, giving STRING_TYPE rather than this
   * type, though toString prints the same "col(null)".
   */
  public static final int NULL_TYPE = 5;

  public String columnName;

  /**
   * type says which single value field is meaningful. The others keep Java defaults of 0 or null.
   */
  public int type;

  public long longVal;

  public String strVal;

  public int intVal;

  public short shortVal;

  public double doubleVal;

  /**
   * Constructs a parameter pair with type long.
   * 
   * @param columnName
   *          identify the parameter
   * @param longVal
   *          is the value of the parameter
   */
  ParameterPair(String columnName, long longVal) {
    this.columnName = columnName;
    this.longVal = longVal;
    this.type = LONG_TYPE;
  }

  /**
   * Constructs a parameter pair with type string.
   * 
   * @param columnName
   *          identify the parameter
   * @param strVal
   *          is the value of the parameter
   */
  ParameterPair(String columnName, String strVal) {
    this.columnName = columnName;
    this.strVal = strVal;
    this.type = STRING_TYPE;
  }

  /**
   * Constructs a parameter pair with type integer.
   * 
   * @param columnName
   *          identify the parameter
   * @param intVal
   *          is the value of the parameter
   */
  ParameterPair(String columnName, int intVal) {
    this.columnName = columnName;
    this.intVal = intVal;
    this.type = INT_TYPE;
  }

  /**
   * Constructs a parameter pair with type short integer.
   * 
   * @param columnName
   *          identify the parameter
   * @param shortVal
   *          is the value of the parameter
   */
  ParameterPair(String columnName, short shortVal) {
    this.columnName = columnName;
    this.shortVal = shortVal;
    this.type = SHORT_TYPE;
  }

  /**
   * Constructs a parameter pair with type double.
   * 
   * @param columnName
   *          identify the parameter
   * @param doubleVal
   *          is the value of the parameter
   */
  ParameterPair(String columnName, double doubleVal) {
    this.columnName = columnName;
    this.doubleVal = doubleVal;
    this.type = DOUBLE_TYPE;
  }

  /**
   * Constructs a parameter pair with a null value.
   * 
   * @param columnName
   *          identify the parameter
   */
  ParameterPair(String columnName) {
    this.columnName = columnName;
    this.type = NULL_TYPE;
  }

  public String toString() {
    switch (type) {
    case LONG_TYPE:
      // Example: column "id" with long 42 prints "id(42)".
      return columnName + "(" + new Long(longVal).toString() + ")";
    case STRING_TYPE:
      return columnName + "(" + strVal + ")";
    case INT_TYPE:
      return columnName + "(" + new Integer(intVal).toString() + ")";
    case SHORT_TYPE:
      return columnName + "(" + new Short(shortVal).toString() + ")";
    case DOUBLE_TYPE:
      return columnName + "(" + new Double(doubleVal).toString() + ")";
    case NULL_TYPE:
      return columnName + "(" + "null" + ")";
    }
    // Reached only when type, a public field, holds a value outside the six constants.
    return null;
  }
}
