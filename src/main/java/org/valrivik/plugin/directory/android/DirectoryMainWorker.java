/*
 * Sets up the back end of the Directory plugin. When the worker is created, it binds the config
 * call and the generic search call each to its own GenericInMemoryCache with a limit of 30. Each
 * cache gets a factory that turns a request into an ObservableThriftCall, using the worker's
 * context, a dummy callback and the worker's Thrift request info. Only the config call is given an
 * offline cache mode and a keep-in-cache condition.
 */
package org.valrivik.plugin.directory.android;

import android.os.Bundle;

import org.valrivik.platform.android.cache.GenericInMemoryCache;
import org.valrivik.platform.android.cache.ThriftyCacheUsageMode;
import org.valrivik.platform.android.core.ValriVikWorker;
import org.valrivik.platform.android.io.ObservableThriftCall;
import org.valrivik.plugin.directory.thrift.DirectoryConfigRequest;
import org.valrivik.plugin.directory.thrift.DirectoryConfigResponse;
import org.valrivik.plugin.directory.thrift.DirectorySearchRequest2;
import org.valrivik.plugin.directory.thrift.DirectorySearchResponse2;
import org.valrivik.plugin.directory.thrift.DirectoryServiceClient;

/**
 * The worker part (or "back-end") of the Directory plugin.
 */
public class DirectoryMainWorker extends ValriVikWorker {

    /**
     * Size limit passed to each of the two caches; the config and search caches each get their own
     * limit of 30.
     */
    private static final int MEMORY_CACHE_MAX_SIZE = 30;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initializeConfigAndSearchCache();
    }

    /**
     * Forgets the configs and search results kept in memory, so the next calls go to the server.
     */
    void initializeConfigAndSearchCache() {
        bindCall(DirectoryServiceClient.GetDirectoryConfigCall.class, new GenericInMemoryCache<>(MEMORY_CACHE_MAX_SIZE, req -> {
            // The predicate given to this call is true only when the response has no config.
            // setKeepInCacheCondition below uses the opposite test.
            ObservableThriftCall<DirectoryConfigResponse> call = new ObservableThriftCall<>(getContext(),
                    new DirectoryServiceClient.GetDirectoryConfigCall((DirectoryConfigRequest) req, getDummyCallback()),
                    getThriftRequestInfo(), resp -> resp.config == null, req);
            // Offline, the config of the last visit still opens the directory.
            call.setCacheMode(ThriftyCacheUsageMode.USE_CACHE_ON_ERROR, DirectoryConfigResponse.ADAPTER, true);
            // Responses are kept only when they carry a config, so a response without one is not
            // stored for later use.
            call.setKeepInCacheCondition(resp -> resp.config != null);
            return call;
        }));

        // Search calls get the same kind of memory cache but no cache mode and no keep condition.
        // Their predicate always returns false, whatever the response holds.
        bindCall(DirectoryServiceClient.SearchGenericDirectoryCall.class, new GenericInMemoryCache<>(MEMORY_CACHE_MAX_SIZE, req ->
                new ObservableThriftCall<>(getContext(),
                        new DirectoryServiceClient.SearchGenericDirectoryCall((DirectorySearchRequest2) req, getDummyCallback()),
                        getThriftRequestInfo(), resp -> false, req)));
    }
}
