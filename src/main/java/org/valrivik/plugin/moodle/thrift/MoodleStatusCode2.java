/*
 * Maps three status kinds to integer codes, and findByValue turns a code back into its constant or
 * returns null for any other code.
 */
package org.valrivik.plugin.moodle.thrift;

public enum MoodleStatusCode2 {
  OK(200),
  AUTHENTICATION_ERROR(407),
  NOT_FOUND(404);

  public final int value;

  MoodleStatusCode2(int value) {
    this.value = value;
  }

  public static MoodleStatusCode2 findByValue(int value) {
    switch (value) {
      case 200: return OK;
      case 407: return AUTHENTICATION_ERROR;
      case 404: return NOT_FOUND;
      default: return null;
    }
  }
}
