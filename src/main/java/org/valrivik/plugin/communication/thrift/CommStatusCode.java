/*
 * Maps the three reply status codes to and from their numeric wire values; findByValue returns
 * null for any other number.
 */
package org.valrivik.plugin.communication.thrift;

public enum CommStatusCode {
  OK(200),
  USER_ERROR(400),
  AUTHENTICATION_ERROR(407);

  public final int value;

  CommStatusCode(int value) {
    this.value = value;
  }

  public static CommStatusCode findByValue(int value) {
    switch (value) {
      case 200: return OK;
      case 400: return USER_ERROR;
      case 407: return AUTHENTICATION_ERROR;
      default: return null;
    }
  }
}
