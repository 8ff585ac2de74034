/*
 * Maps paper sizes to the integer codes used on the wire; findByValue returns null for any unknown
 * code.
 */
package org.valrivik.plugin.cloudprint.thrift;

public enum CloudPrintPaperSize {
  A4(1),
  A3(2);

  public final int value;

  CloudPrintPaperSize(int value) {
    this.value = value;
  }

  public static CloudPrintPaperSize findByValue(int value) {
    switch (value) {
      case 1: return A4;
      case 2: return A3;
      default: return null;
    }
  }
}
