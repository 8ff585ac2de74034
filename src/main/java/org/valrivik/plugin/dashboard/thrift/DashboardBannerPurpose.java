/*
 * Lists the banner purposes along with the numbers they carry on the wire.
 */
package org.valrivik.plugin.dashboard.thrift;

public enum DashboardBannerPurpose {
  EMERGENCY_MESSAGE(1),
  LOGIN_TEASER(2),
  CAMPUS_SELECTION(3),
  DISMISSABLE(4),
  WHATS_NEW(5);

  public final int value;

  DashboardBannerPurpose(int value) {
    this.value = value;
  }

  /**
   * Maps a wire number back to a purpose. Anything outside 1 to 5, such as 0, gives null, and
   * DashboardBanner's reader then treats the purpose as absent.
   */
  public static DashboardBannerPurpose findByValue(int value) {
    switch (value) {
      case 1: return EMERGENCY_MESSAGE;
      case 2: return LOGIN_TEASER;
      case 3: return CAMPUS_SELECTION;
      case 4: return DISMISSABLE;
      case 5: return WHATS_NEW;
      default: return null;
    }
  }
}
