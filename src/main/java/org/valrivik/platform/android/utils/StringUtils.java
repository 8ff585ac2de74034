package org.valrivik.platform.android.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

public final class StringUtils {

    private StringUtils() {
    }

    /**
     * Parses "k1=v1;k2=v2" (with the given separators) into a map that keeps the order of the
     * string. An entry without a key separator is skipped.
     */
    public static Map<String, String> getMapFromString(String s, String entrySeparator, String keyValueSeparator) {
        Map<String, String> map = new LinkedHashMap<>();
        // entrySeparator is a regular expression, keyValueSeparator plain text; "a=1;b;a=2" gives
        // {a=2}, since "b" has no separator and a repeated key keeps its last value.
        for (String entry : s.split(entrySeparator)) {
            int at = entry.indexOf(keyValueSeparator);
            if (at >= 0) {
                map.put(entry.substring(0, at).trim(), entry.substring(at + keyValueSeparator.length()).trim());
            }
        }
        return map;
    }

    /**
     * Header values carry non-ASCII text URL-encoded in UTF-8.
     */
    public static String decodeHeader(String header) {
        if (header == null) {
            return null;
        }
        try {
            // A "+" also decodes to a space.
            return URLDecoder.decode(header, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            // On a malformed escape such as a lone "%", the header comes back unchanged.
            return header;
        }
    }

    /**
     * The name with every character that a file name can't hold replaced by "_".
     */
    public static String sanitizeFilename(String name) {
        // Replaces backslash, slash, colon, *, ?, quote, angle brackets, pipe and control
        // characters; "a/b:c" gives "a_b_c".
        return name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
    }

    public static String treatEmptyAsNull(String s) {
        return s == null || s.isEmpty() ? null : s;
    }

    public static String treatNullAsEmpty(String s) {
        return s == null ? "" : s;
    }
}
