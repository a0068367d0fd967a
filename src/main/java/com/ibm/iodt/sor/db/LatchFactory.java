package com.ibm.iodt.sor.db;

public final class LatchFactory {
  // we prohibit the instanceization of this class
  private LatchFactory() {

  }

  /**
   * Each call returns a new exclusive latch. Latches on one kb coordinate only through the
   * database lock.
   */
  public static Latch newELatch(String kb) {
    return new ELatch(kb);
  }

  public static Latch newSLatch(String kb) {
    return new SLatch(kb);
  }
}
