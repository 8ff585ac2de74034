/*
 * Formats epoch milliseconds with Android's DateUtils, which takes the field order, month names
 * and 12- or 24-hour clock from the context's locale and settings. The three methods differ only
 * in their flags.
 */
package org.valrivik.platform.android.utils;

import android.content.Context;
import android.text.format.DateUtils;

/**
 * Dates and times in the user's locale and clock format.
 */
public final class DateFormatUtils {

    private DateFormatUtils() {
    }

    public static String formatDate(Context context, long millis) {
        // FORMAT_SHOW_YEAR shows the year even for dates in the current year.
        return DateUtils.formatDateTime(context, millis, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
    }

    public static String formatTime(Context context, long millis) {
        return DateUtils.formatDateTime(context, millis, DateUtils.FORMAT_SHOW_TIME);
    }

    public static String formatDateTime(Context context, long millis) {
        return DateUtils.formatDateTime(context, millis,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME);
    }
}
