package org.valrivik.platform.android.cache;

/**
 * How a call uses its disk cache: EMIT_TWICE emits the cached copy before the network copy;
 * USE_CACHE_ON_ERROR falls back to the cached copy when the network call fails.
 */
public enum ThriftyCacheUsageMode {
    /**
     * A failed refresh after the cached emit is what CacheRefreshError describes.
     */
    EMIT_TWICE,
    /**
     * The fallback value travels in FromCacheBecauseError.
     */
    USE_CACHE_ON_ERROR
}
