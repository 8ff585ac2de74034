package org.valrivik.platform.android.utils;

/**
 * A box for a value that a lambda sets after it is made.
 */
public class Holder<T> {
    /**
     * Plain field with no locking. Reads and writes across threads are not ordered.
     */
    public T value;
}
