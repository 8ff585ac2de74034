package org.valrivik.platform.android.cache;

import java.io.IOException;

/**
 * The cached value was already emitted, and refreshing it from the network failed.
 */
public class CacheRefreshError extends Exception {

    /**
     * The value already emitted from the cache; it is untyped, so the receiver casts it to the
     * call's response type.
     */
    public final Object cachedValue;

    public CacheRefreshError(IOException cause, Object cachedValue) {
        super(cause);
        this.cachedValue = cachedValue;
    }
}
