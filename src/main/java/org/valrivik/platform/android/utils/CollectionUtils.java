/*
 * Maps an empty collection to null, so callers test only for null; a non-empty collection comes
 * back as the same instance.
 */
package org.valrivik.platform.android.utils;

import java.util.Collection;

public final class CollectionUtils {

    private CollectionUtils() {
    }

    public static <C extends Collection<?>> C treatEmptyAsNull(C collection) {
        return collection == null || collection.isEmpty() ? null : collection;
    }
}
