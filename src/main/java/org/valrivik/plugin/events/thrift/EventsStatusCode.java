/*
 * Maps the events service status codes to their integer values; findByValue returns null for any
 * code other than 200, 407 or 409.
 */
package org.valrivik.plugin.events.thrift;

public enum EventsStatusCode {
  OK(200),
  INVALID_SESSION(407),
  INVALID_PUSH_TOKEN(409);

  public final int value;

  EventsStatusCode(int value) {
    this.value = value;
  }

  public static EventsStatusCode findByValue(int value) {
    switch (value) {
      case 200: return OK;
      case 407: return INVALID_SESSION;
      case 409: return INVALID_PUSH_TOKEN;
      default: return null;
    }
  }
}
