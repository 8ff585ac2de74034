/*
 * Maps null to an immutable empty list, so callers can iterate without a check; a non-null list
 * comes back as is.
 */
package org.valrivik.platform.android.utils;

import java.util.Collections;
import java.util.List;

public final class ListUtils {

    private ListUtils() {
    }

    public static <T> List<T> treatNullAsEmpty(List<T> list) {
        return list == null ? Collections.emptyList() : list;
    }
}
