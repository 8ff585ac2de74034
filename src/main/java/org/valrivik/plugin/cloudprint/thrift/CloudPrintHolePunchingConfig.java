/*
 * Gives the two hole-punch choices the numbers 2 and 4; findByValue returns null for anything
 * else, including 1 and 3.
 */
package org.valrivik.plugin.cloudprint.thrift;

public enum CloudPrintHolePunchingConfig {
  TWO_HOLES(2),
  FOUR_HOLES(4);

  public final int value;

  CloudPrintHolePunchingConfig(int value) {
    this.value = value;
  }

  public static CloudPrintHolePunchingConfig findByValue(int value) {
    switch (value) {
      case 2: return TWO_HOLES;
      case 4: return FOUR_HOLES;
      default: return null;
    }
  }
}
