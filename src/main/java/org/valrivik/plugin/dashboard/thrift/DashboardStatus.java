/*
 * Maps the dashboard status codes 200 and 407 to enum constants and back; findByValue returns null
 * for any other code.
 */
package org.valrivik.plugin.dashboard.thrift;

public enum DashboardStatus {
  OK(200),
  AUTHENTICATION_ERROR(407);

  public final int value;

  DashboardStatus(int value) {
    this.value = value;
  }

  public static DashboardStatus findByValue(int value) {
    switch (value) {
      case 200: return OK;
      case 407: return AUTHENTICATION_ERROR;
      default: return null;
    }
  }
}
