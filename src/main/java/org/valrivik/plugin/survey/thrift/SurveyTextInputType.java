/*
 * Enumerates input styles for text questions, covering numeric, password, contact formats and
 * capitalization modes, each with a fixed integer code from 1 to 10 used on the wire.
 */
package org.valrivik.plugin.survey.thrift;

public enum SurveyTextInputType {
  NUMBER(1),
  DECIMAL(2),
  PASSWORD(3),
  PHONE(4),
  EMAIL(5),
  URL(6),
  CAPITALIZE_CHARACTERS(7),
  CAPITALIZE_SENTENCES(8),
  CAPITALIZE_WORDS(9),
  CAPITALIZE_NOTHING(10);

  public final int value;

  SurveyTextInputType(int value) {
    this.value = value;
  }

  /**
   * Maps a wire code to its constant with a switch; 0, 11 or any other unlisted code gives null,
   * so callers must handle a missing input type.
   */
  public static SurveyTextInputType findByValue(int value) {
    switch (value) {
      case 1: return NUMBER;
      case 2: return DECIMAL;
      case 3: return PASSWORD;
      case 4: return PHONE;
      case 5: return EMAIL;
      case 6: return URL;
      case 7: return CAPITALIZE_CHARACTERS;
      case 8: return CAPITALIZE_SENTENCES;
      case 9: return CAPITALIZE_WORDS;
      case 10: return CAPITALIZE_NOTHING;
      default: return null;
    }
  }
}
