/*
 * Enumerates the kinds of survey question, tying each one to a fixed integer code from 1 to 12
 * that is used on the wire.
 */
package org.valrivik.plugin.survey.thrift;

public enum SurveyQuestionType {
  TEXT(1),
  PARAGRAPH(2),
  RADIO(3),
  CHECKBOXES(4),
  DROPDOWN(5),
  MULTI_SELECTION(6),
  IMAGE(7),
  GROUP(8),
  TIME(9),
  DATE(10),
  DATE_TIME(11),
  LOCATION(12);

  public final int value;

  SurveyQuestionType(int value) {
    this.value = value;
  }

  /**
   * Maps a wire code back to its constant with an explicit switch; any code outside 1–12, such as
   * 0 or 13, yields null rather than an exception.
   */
  public static SurveyQuestionType findByValue(int value) {
    switch (value) {
      case 1: return TEXT;
      case 2: return PARAGRAPH;
      case 3: return RADIO;
      case 4: return CHECKBOXES;
      case 5: return DROPDOWN;
      case 6: return MULTI_SELECTION;
      case 7: return IMAGE;
      case 8: return GROUP;
      case 9: return TIME;
      case 10: return DATE;
      case 11: return DATE_TIME;
      case 12: return LOCATION;
      default: return null;
    }
  }
}
