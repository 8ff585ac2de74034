/*
 * Maps staple positions to the integer codes sent on the wire; findByValue returns null for any
 * other code.
 */
package org.valrivik.plugin.cloudprint.thrift;

public enum CloudPrintStaplingConfig {
  TOP_LEFT(1),
  LEFT_EDGE(2);

  public final int value;

  CloudPrintStaplingConfig(int value) {
    this.value = value;
  }

  public static CloudPrintStaplingConfig findByValue(int value) {
    switch (value) {
      case 1: return TOP_LEFT;
      case 2: return LEFT_EDGE;
      default: return null;
    }
  }
}
