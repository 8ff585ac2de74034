/*
 * Shares one SimpleDateFormat between callers under this object's lock, because SimpleDateFormat
 * keeps mutable state while it parses and formats.
 */
package org.valrivik.platform.android.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * SimpleDateFormat whose parse throws an unchecked exception.
 */
public class SimplerDateFormat {

    private final SimpleDateFormat format;

    public SimplerDateFormat(String pattern) {
        // Locale.US keeps month and day names the same whatever the device language is.
        format = new SimpleDateFormat(pattern, Locale.US);
    }

    public synchronized Date parse(String text) {
        try {
            return format.parse(text);
        } catch (ParseException e) {
            // The ParseException stays as the cause.
            throw new IllegalArgumentException(e);
        }
    }

    public synchronized String format(Date date) {
        return format.format(date);
    }
}
