/*
 * Builds Thrift calls for the events service. Event item fetches go through an in-memory cache of
 * up to 50 call objects keyed by request, so equal requests share one ObservableThriftCall while
 * it stays cached. Reminder-setting calls are built fresh on every request. Each cached call is
 * configured once, in the factory set up in onCreate, which must run before
 * createOrGetObservableCall.
 */
package org.valrivik.plugin.events.android;

import android.os.Bundle;

import java.util.Arrays;

import org.valrivik.platform.android.cache.GenericInMemoryCache;
import org.valrivik.platform.android.cache.ThriftyCacheUsageMode;
import org.valrivik.platform.android.core.ValriVikWorker;
import org.valrivik.platform.android.io.ObservableThriftCall;
import org.valrivik.plugin.events.thrift.EventItemReminderSettingsReply2;
import org.valrivik.plugin.events.thrift.EventItemReminderSettingsRequest2;
import org.valrivik.plugin.events.thrift.EventItemReply2;
import org.valrivik.plugin.events.thrift.EventItemRequest2;
import org.valrivik.plugin.events.thrift.EventsServiceClient;
import org.valrivik.plugin.events.thrift.EventsStatusCode;

public class EventItemWorker extends ValriVikWorker {

    private static final int MEMORY_CACHE_MAX_SIZE = 50;
    // Disk cache max validity: 30 days
    private static final long DISK_CACHE_MAX_VALIDITY = 30L * 24L * 3600L * 1000L;

    private GenericInMemoryCache<EventItemRequest2, ObservableThriftCall<EventItemReply2>> observablesCache;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        observablesCache = new GenericInMemoryCache<>(
                MEMORY_CACHE_MAX_SIZE,
                r -> {
                    ObservableThriftCall<EventItemReply2> observableThriftCall = new ObservableThriftCall<>(
                            getContext(),
                            new EventsServiceClient.GetEventItem2Call(r, getDummyCallback()),
                            getThriftRequestInfo(),
                            rep -> (rep.status != EventsStatusCode.OK),
                            r
                    );
                    // The reply adapter given here is what lets cached replies be stored and read
                    // back as EventItemReply2.
                    observableThriftCall.setCacheMode(
                            ThriftyCacheUsageMode.USE_CACHE_ON_ERROR,
                            EventItemReply2.ADAPTER,
                            false);
                    // Only OK replies are kept in the cache, and a cached file is used only if it
                    // was modified less than 30 days ago.
                    observableThriftCall.setKeepInCacheCondition(
                            rep -> (rep.status == EventsStatusCode.OK));
                    observableThriftCall.setUseCachedObjectCondition(
                            f -> (System.currentTimeMillis() - f.lastModified() < DISK_CACHE_MAX_VALIDITY));
                    // INVALID_SESSION replies are reported as authentication errors.
                    observableThriftCall.setCheckAuthError(
                            rep -> (rep.status == EventsStatusCode.INVALID_SESSION));
                    return observableThriftCall;
                });
    }

    /**
     * Repeated calls with an equal request return the same cached call object until the cache
     * drops it.
     */
    public ObservableThriftCall<EventItemReply2> createOrGetObservableCall(EventItemRequest2 request) {
        return observablesCache.get(request);
    }

    public ObservableThriftCall<EventItemReminderSettingsReply2> createReminderObservableCall(EventItemReminderSettingsRequest2 request) {
        return new ObservableThriftCall<>(
                getContext(),
                new EventsServiceClient.SetEventItemReminderSettings2Call(request, getDummyCallback()),
                getThriftRequestInfo(),
                rep -> (!Arrays.asList(EventsStatusCode.INVALID_PUSH_TOKEN, EventsStatusCode.OK).contains(rep.status)),
                request
        );
    }

}
