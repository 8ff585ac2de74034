package org.valrivik.plugin.moodle.thrift;

public enum MoodleStatusCode2 {
  OK(200),
  AUTHENTICATION_ERROR(407);

  public final int value;

  MoodleStatusCode2(int value) {
    this.value = value;
  }

  public static MoodleStatusCode2 findByValue(int value) {
    switch (value) {
      case 200: return OK;
      case 407: return AUTHENTICATION_ERROR;
      default: return null;
    }
  }
}
