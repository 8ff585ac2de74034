package org.valrivik.plugin.cloudprint.android.utils;

/**
 * Print every page, or only the range given by the from-page and to-page rows.
 */
public enum PageRangeConfig {
    ALL_PAGES,
    /**
     * Only this value shows the from-page and to-page rows.
     */
    PAGE_RANGE
}
