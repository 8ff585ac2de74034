package org.valrivik.plugin.beacons.android.enums;

/**
 * Whether the reader is close enough to authenticate.
 */
public enum ReaderPosition {
    CLOSE,
    FAR
}
