package org.valrivik.plugin.cloudprint.android.utils;

/**
 * Whether pages fill a sheet row by row or column by column.
 */
public enum DirectionOrder {
    /**
     * ROW fills each row of the sheet before starting the next.
     */
    ROW,
    COLUMN
}
