/*
 * Maps each thumbnail style to its fixed integer wire value and back; findByValue returns null for
 * any value outside 0 to 4.
 */
package org.valrivik.plugin.events.thrift;

public enum EventThumbnailStyle {
  NONE(0),
  RECTANGLE(1),
  CIRCLE_LEFT(2),
  CIRCLE_TOP(3),
  FILL_VIEW(4);

  public final int value;

  EventThumbnailStyle(int value) {
    this.value = value;
  }

  public static EventThumbnailStyle findByValue(int value) {
    switch (value) {
      case 0: return NONE;
      case 1: return RECTANGLE;
      case 2: return CIRCLE_LEFT;
      case 3: return CIRCLE_TOP;
      case 4: return FILL_VIEW;
      default: return null;
    }
  }
}
