/*
 * Lists the status codes the print service returns, from 0 for OK up to 5; findByValue turns a
 * wire integer into a constant and returns null for anything outside 0 to 5.
 */
package org.valrivik.plugin.cloudprint.thrift;

public enum CloudPrintStatusCode {
  OK(0),
  AUTHENTICATION_ERROR(1),
  DECRYPTION_PASSWORD_REQUIRED(2),
  FILE_TOO_BIG(3),
  UNSUPPORTED_FILE_FORMAT(4),
  PRINT_ERROR(5);

  public final int value;

  CloudPrintStatusCode(int value) {
    this.value = value;
  }

  /**
   * The response readers ignore a null from here, so the status stays unset and build fails.
   */
  public static CloudPrintStatusCode findByValue(int value) {
    switch (value) {
      case 0: return OK;
      case 1: return AUTHENTICATION_ERROR;
      case 2: return DECRYPTION_PASSWORD_REQUIRED;
      case 3: return FILE_TOO_BIG;
      case 4: return UNSUPPORTED_FILE_FORMAT;
      case 5: return PRINT_ERROR;
      default: return null;
    }
  }
}
