/*
 * Keeps at most maxSize values, building missing ones with the factory and evicting the least
 * recently requested entry when full. The LinkedHashMap's insertion order acts as the recency
 * list.
 */
package org.valrivik.platform.android.cache;

import com.annimon.stream.function.Function;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class GenericInMemoryCache<A, B> {

    private Map<A, B> cache;
    private int maxSize;
    private Function<A, B> factory;

    public GenericInMemoryCache(int maxSize, Function<A, B> factory) {
        cache = new LinkedHashMap<>();
        this.maxSize = maxSize;
        this.factory = factory;
    }

    // LRU
    public synchronized B get(A key) {
        // Removing and then re-putting a hit moves it to the end, marking it most recent.
        B value = cache.remove(key);
        if (value == null) {
            value = factory.apply(key);
        }
        // A null result is not cached, so the factory runs again on the next request.
        if (value == null) {
            return null;
        }
        // Evicts the oldest entry first: with maxSize 2 holding a then b, get(c) drops a.
        if (cache.size() >= maxSize) {
            Iterator<Map.Entry<A, B>> it = cache.entrySet().iterator();
            it.next();
            it.remove();
        }
        cache.put(key, value);
        return value;
    }

    public synchronized void modifyKey(A oldKey, A newKey) {
        B oldValue = cache.remove(oldKey);
        if (oldValue != null) {
            cache.put(newKey, oldValue);
        }
    }

}
