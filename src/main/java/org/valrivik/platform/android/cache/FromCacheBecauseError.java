package org.valrivik.platform.android.cache;

import java.io.IOException;

/**
 * The network call failed and a cached value stands in for its result.
 */
public class FromCacheBecauseError extends IOException {

    /**
     * Stands in for the call's result; the receiver casts it to the response type.
     */
    public final Object cachedValue;

    /**
     * Wraps the network failure as the cause, so its message and stack stay reachable.
     */
    public FromCacheBecauseError(IOException cause, Object cachedValue) {
        super(cause);
        this.cachedValue = cachedValue;
    }
}
