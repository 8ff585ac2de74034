/*
 * Numbers the four page orderings for multi-page sheets 1 to 4; findByValue maps a wire number
 * back to its constant and returns null for 0, 5 or any other unlisted value.
 */
package org.valrivik.plugin.cloudprint.thrift;

public enum CloudPrintMultiPageLayout {
  LEFT_TO_RIGHT_TOP_TO_BOTTOM(1),
  TOP_TO_BOTTOM_LEFT_TO_RIGHT(2),
  RIGHT_TO_LEFT_TOP_TO_BOTTOM(3),
  TOP_TO_BOTTOM_RIGHT_TO_LEFT(4);

  public final int value;

  CloudPrintMultiPageLayout(int value) {
    this.value = value;
  }

  public static CloudPrintMultiPageLayout findByValue(int value) {
    switch (value) {
      case 1: return LEFT_TO_RIGHT_TOP_TO_BOTTOM;
      case 2: return TOP_TO_BOTTOM_LEFT_TO_RIGHT;
      case 3: return RIGHT_TO_LEFT_TOP_TO_BOTTOM;
      case 4: return TOP_TO_BOTTOM_RIGHT_TO_LEFT;
      default: return null;
    }
  }
}
