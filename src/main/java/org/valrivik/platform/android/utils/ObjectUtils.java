package org.valrivik.platform.android.utils;

import com.annimon.stream.function.Function;
import com.annimon.stream.function.Supplier;

public final class ObjectUtils {

    private ObjectUtils() {
    }

    /**
     * Applies the function to the supplied value, or gives null when that value is null.
     */
    public static <A, B> B ifNotNull(Supplier<A> supplier, Function<A, B> function) {
        // The supplier is called exactly once.
        A value = supplier.get();
        return value == null ? null : function.apply(value);
    }

    public static boolean nonNull(Object object) {
        // Handy as a method reference in filters.
        return object != null;
    }
}
