/*
 * Uses the pages-per-sheet count itself as the wire number (2, 4, 6, 9, 16); findByValue returns
 * null for any other count, such as 3 or 8.
 */
package org.valrivik.plugin.cloudprint.thrift;

public enum CloudPrintNbPagesPerSheet {
  TWO(2),
  FOUR(4),
  SIX(6),
  NINE(9),
  SIXTEEN(16);

  public final int value;

  CloudPrintNbPagesPerSheet(int value) {
    this.value = value;
  }

  public static CloudPrintNbPagesPerSheet findByValue(int value) {
    switch (value) {
      case 2: return TWO;
      case 4: return FOUR;
      case 6: return SIX;
      case 9: return NINE;
      case 16: return SIXTEEN;
      default: return null;
    }
  }
}
