/*
 * Choices for tracking progress: upload, download, or both.
 */
package org.valrivik.platform.android.utils;

public enum TrackingProgressOption {
    TRACKING_UPLOAD,
    TRACKING_DOWNLOAD,
    TRACKING_BOTH
}
