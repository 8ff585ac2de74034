package org.valrivik.plugin.cloudprint.android.utils;

import java.util.List;

/**
 * Keeps a dropdown's enabled options and selects its default among them.
 */
public interface DefaultValueDetector<T> {

    /**
     * The enabled options among the items, in order.
     */
    @SuppressWarnings("unchecked")
    List<T> take(T... items);

    /**
     * Selects the default in the list (or its first option) and says what that does to the child rows.
     */
    ConfigChangeAction apply(List<T> list);
}
