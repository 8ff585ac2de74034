/*
 * Status codes of beacons replies, each tied to the integer sent on the wire.
 */
package org.valrivik.plugin.beacons.thrift;

public enum BeaconsStatusCode {
  OK(200),
  AUTHENTICATION_ERROR(407);

  public final int value;

  BeaconsStatusCode(int value) {
    this.value = value;
  }

  public static BeaconsStatusCode findByValue(int value) {
    switch (value) {
      case 200: return OK;
      case 407: return AUTHENTICATION_ERROR;
      // Unknown codes give null rather than an exception.
      default: return null;
    }
  }
}
