/*
 * Maps the four booklet print choices to the wire numbers 1 to 4; findByValue turns a number back
 * into its constant and returns null for any other value.
 */
package org.valrivik.plugin.cloudprint.thrift;

public enum CloudPrintBookletConfig {
  A3_NO_STAPLE(1),
  A3_WITH_STAPLE(2),
  A4_NO_STAPLE(3),
  A4_WITH_STAPLE(4);

  public final int value;

  CloudPrintBookletConfig(int value) {
    this.value = value;
  }

  public static CloudPrintBookletConfig findByValue(int value) {
    switch (value) {
      case 1: return A3_NO_STAPLE;
      case 2: return A3_WITH_STAPLE;
      case 3: return A4_NO_STAPLE;
      case 4: return A4_WITH_STAPLE;
      default: return null;
    }
  }
}
