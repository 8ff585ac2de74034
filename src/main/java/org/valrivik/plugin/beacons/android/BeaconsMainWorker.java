/*
 * Keeps one region-list call for each request, so screens that ask for the same group ids share a
 * call instead of starting a new one. Each call uses a disk cache, stores only OK responses there,
 * and uses a cached file only while it is younger than DISK_CACHE_MAX_VALIDITY.
 */
package org.valrivik.plugin.beacons.android;

import android.os.Bundle;

import org.valrivik.platform.android.cache.GenericInMemoryCache;
import org.valrivik.platform.android.cache.ThriftyCacheUsageMode;
import org.valrivik.platform.android.core.ValriVikWorker;
import org.valrivik.platform.android.io.ObservableThriftCall;
import org.valrivik.plugin.beacons.thrift.BeaconRegionRequest;
import org.valrivik.plugin.beacons.thrift.BeaconRegionResponse;
import org.valrivik.plugin.beacons.thrift.BeaconsServiceClient;
import org.valrivik.plugin.beacons.thrift.BeaconsStatusCode;

public class BeaconsMainWorker extends ValriVikWorker {
    private static final int MEMORY_CACHE_MAX_SIZE = 10;
    /**
     * Thirty days in milliseconds: 1000 × 60 × 60 × 24 × 30 = 2,592,000,000. The 1000L literal
     * makes the product long; as an int it would pass 2,147,483,647 and overflow.
     */
    private static final long DISK_CACHE_MAX_VALIDITY = 1000L * 60 * 60 * 24 * 30;

    private GenericInMemoryCache<BeaconRegionRequest, ObservableThriftCall<BeaconRegionResponse>> regionsCallCache;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        regionsCallCache = new GenericInMemoryCache<>(MEMORY_CACHE_MAX_SIZE, req -> {
            ObservableThriftCall<BeaconRegionResponse> call = new ObservableThriftCall<>(getContext(), new BeaconsServiceClient.GetRegionsCall(req, getDummyCallback()), getThriftRequestInfo(), resp -> resp.statusCode != BeaconsStatusCode.OK, req);
            call.setCacheMode(ThriftyCacheUsageMode.EMIT_TWICE, BeaconRegionResponse.ADAPTER, false);
            call.setKeepInCacheCondition(resp -> resp.statusCode == BeaconsStatusCode.OK);
            call.setUseCachedObjectCondition(file -> System.currentTimeMillis() - file.lastModified() < DISK_CACHE_MAX_VALIDITY);
            return call;
        });

    }

    /**
     * Works only after onCreate has built the cache; before that the field is null.
     */
    public ObservableThriftCall<BeaconRegionResponse> createOrGetRegionsCall(BeaconRegionRequest request) {
        return regionsCallCache.get(request);
    }

}
