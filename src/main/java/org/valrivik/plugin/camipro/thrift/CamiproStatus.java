/*
 * Maps each service status to the numeric code used on the wire; findByValue reverses the mapping
 * and returns null for any other code, such as 500.
 */
package org.valrivik.plugin.camipro.thrift;

public enum CamiproStatus {
  OK(200),
  AUTHENTICATION_ERROR(407),
  NO_PUSH_TOKEN(409),
  NETWORK_ERROR(503);

  public final int value;

  CamiproStatus(int value) {
    this.value = value;
  }

  public static CamiproStatus findByValue(int value) {
    switch (value) {
      case 200: return OK;
      case 407: return AUTHENTICATION_ERROR;
      case 409: return NO_PUSH_TOKEN;
      case 503: return NETWORK_ERROR;
      default: return null;
    }
  }
}
