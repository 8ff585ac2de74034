/*
 * Enumerates submission result codes, each bound to a fixed integer; findByValue returns null for
 * any other number.
 */
package org.valrivik.plugin.survey.thrift;

public enum SurveyStatus {
  OK(200),
  INVALID_SESSION(407),
  SUBMISSION_REJECTED(422);

  public final int value;

  SurveyStatus(int value) {
    this.value = value;
  }

  public static SurveyStatus findByValue(int value) {
    switch (value) {
      case 200: return OK;
      case 407: return INVALID_SESSION;
      case 422: return SUBMISSION_REJECTED;
      default: return null;
    }
  }
}
