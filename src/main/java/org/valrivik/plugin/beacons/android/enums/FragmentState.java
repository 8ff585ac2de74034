package org.valrivik.plugin.beacons.android.enums;

/**
 * The step that the BLE authentication screen shows.
 */
public enum FragmentState {
    LOOKING_FOR_READER,
    AUTHENTICATING,
    AUTHENTICATION_SUCCEEDED,
    AUTHENTICATION_FAILED
}
