/*
 * Pairs portrait and landscape with the wire numbers 1 and 2; findByValue returns null for any
 * other number.
 */
package org.valrivik.plugin.cloudprint.thrift;

public enum CloudPrintOrientation {
  PORTRAIT(1),
  LANDSCAPE(2);

  public final int value;

  CloudPrintOrientation(int value) {
    this.value = value;
  }

  public static CloudPrintOrientation findByValue(int value) {
    switch (value) {
      case 1: return PORTRAIT;
      case 2: return LANDSCAPE;
      default: return null;
    }
  }
}
