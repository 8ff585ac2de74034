/*
 * Gives each button kind its wire integer; findByValue reverses the mapping and returns null for
 * any other integer.
 */
package org.valrivik.plugin.survey.thrift;

public enum SurveyButtonType {
  DEFAULT(0),
  CANCEL(1),
  WARNING(2);

  public final int value;

  SurveyButtonType(int value) {
    this.value = value;
  }

  public static SurveyButtonType findByValue(int value) {
    switch (value) {
      case 0: return DEFAULT;
      case 1: return CANCEL;
      case 2: return WARNING;
      default: return null;
    }
  }
}
