package org.valrivik.plugin.cloudprint.android.utils;

/**
 * The horizontal direction in which pages follow each other on a sheet.
 */
public enum LayoutDirection {
    /**
     * With LEFT_TO_RIGHT the first page sits leftmost.
     */
    LEFT_TO_RIGHT,
    RIGHT_TO_LEFT
}
