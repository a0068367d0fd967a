/*
 * Thread that takes one latch, exclusive (type true, from LatchFactory.newELatch) or shared (type
 * false), holds it for time milliseconds and releases it in a finally block. A shared Random
 * supplies optional random hold times.
 */
package com.ibm.iodt.sor.db;

import com.ibm.iodt.sor.utils.SORConcurrencyException;

import java.util.Random;

public class LatchThread extends Thread {
  private static Random random = new Random();

  private Latch latch = null;

  private String name = null;

  private long time = 1000;

  public LatchThread(boolean type, String kb, String name) {
    this.name = name;
    if (type)
      latch = LatchFactory.newELatch(kb);
    else
      latch = LatchFactory.newSLatch(kb);
  }

  /**
   * Maps a random long into 0..4999 by taking its magnitude and dividing by 10 until below 5000.
   * For example, 123456 becomes 12345 and then 1234.
   */
  public void setWaitingTime() {
    time = random.nextLong();
    if (time <= 0)
      time = -time;
    while (time >= 5000) {
      time /= 10;
    }
  }

  public void run() {
    try {
      // For an ELatch, lock() either returns true or throws, so this loop ends after the first
      // attempt.
      while (true) {
        try {
          if (latch.lock())
            break;
        } catch (SORConcurrencyException scpe) {
          scpe.printStackTrace();
          return;
        }
      }
      System.out.println(name + " get lock");
      try {
        System.out.println("sleep " + time + " seconds...");
        Thread.sleep(time);
      } catch (InterruptedException ie) {}
    } finally {
      try {
        latch.unlock();
        System.out.println(name + " release lock");
      } catch (SORConcurrencyException scpe) {}
    }
  }
}
