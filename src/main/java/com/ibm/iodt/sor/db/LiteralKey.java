/*
 * Hash-map key for a literal made of lexical form, language and optional datatype, with the hash
 * computed once at construction.
 */
package com.ibm.iodt.sor.db;

public class LiteralKey {
  protected String lexical;

  protected String lang;

  protected String datatype;

  protected int hash;

  /**
   * lexical and lang must be non-null, or hashing and equals() throw. A null datatype adds 0 to
   * the XOR and matches only another null datatype.
   */
  public LiteralKey(String lexical, String lang, String datatype) {
    this.lexical = lexical;
    this.lang = lang;
    this.datatype = datatype;
    this.hash = lexical.hashCode() ^ lang.hashCode()
        ^ ((datatype == null) ? 0 : datatype.hashCode());
  }

  public int hashCode() {
    return hash;
  }

  public boolean equals(Object obj) {
    if (obj == null || !(obj instanceof LiteralKey))
      return false;
    LiteralKey o = (LiteralKey) obj;
    if (lexical.equals(o.lexical) && lang.equals(o.lang)
        && ((datatype == null) ? (o.datatype == null) : datatype
            .equals(o.datatype)))
      return true;
    else
      return false;
  }
}
