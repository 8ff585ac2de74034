/*
 * Pairs color and black-and-white printing with the wire numbers 1 and 2; findByValue returns null
 * for any other number.
 */
package org.valrivik.plugin.cloudprint.thrift;

public enum CloudPrintColorConfig {
  COLOR(1),
  BLACK_WHITE(2);

  public final int value;

  CloudPrintColorConfig(int value) {
    this.value = value;
  }

  public static CloudPrintColorConfig findByValue(int value) {
    switch (value) {
      case 1: return COLOR;
      case 2: return BLACK_WHITE;
      default: return null;
    }
  }
}
