/*
 * Sets up how event-pool requests are built and cached once the worker is created. onCreate calls
 * initializeCache. That method builds an in-memory cache whose factory turns each
 * EventPoolRequest2 into an ObservableThriftCall and sets that call's disk-cache rules. It then
 * binds the cache to the GetEventPool2Call type.
 */
package org.valrivik.plugin.events.android;

import android.os.Bundle;

import com.annimon.stream.function.Function;

import org.valrivik.platform.android.cache.GenericInMemoryCache;
import org.valrivik.platform.android.cache.ThriftyCacheUsageMode;
import org.valrivik.platform.android.core.ValriVikWorker;
import org.valrivik.platform.android.io.ObservableThriftCall;
import org.valrivik.plugin.events.thrift.EventPoolReply2;
import org.valrivik.plugin.events.thrift.EventPoolRequest2;
import org.valrivik.plugin.events.thrift.EventsServiceClient;
import org.valrivik.plugin.events.thrift.EventsStatusCode;

public class EventPoolWorker extends ValriVikWorker {

  /*
   * -------------------------------------
   * Initialization of caches
   * -------------------------------------
   */

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    initializeCache();
  }

  /*
   * Cache: Remember some old event pools for a month.
   */
  private static final int MEMORY_CACHE_MAX_SIZE = 50;
  /**
   * The 1000L literal makes the product a long: 30 days is 2,592,000,000 ms, which is above the
   * int maximum of 2,147,483,647.
   */
  private static final long DISK_CACHE_MAX_VALIDITY = 1000L * 60 * 60 * 24 * 30;

  @SuppressWarnings("unchecked")
  public void initializeCache() {

    final GenericInMemoryCache eventCache =
        new GenericInMemoryCache<>(
            MEMORY_CACHE_MAX_SIZE,
            (Function<EventPoolRequest2, ObservableThriftCall<EventPoolReply2>>)
                request -> {
                  ObservableThriftCall<EventPoolReply2> call =
                      new ObservableThriftCall<>(
                          getContext(),
                          new EventsServiceClient.GetEventPool2Call(request, getDummyCallback()),
                          getThriftRequestInfo(),
                          reply -> (reply.status != EventsStatusCode.OK),
                          request);
                  // Replies are stored and read back through EventPoolReply2.ADAPTER under the
                  // USE_CACHE_ON_ERROR mode.
                  call.setCacheMode(
                      ThriftyCacheUsageMode.USE_CACHE_ON_ERROR, EventPoolReply2.ADAPTER, false);
                  // Only a reply whose status is OK qualifies for keeping in the cache.
                  call.setKeepInCacheCondition(
                      reply -> (reply.status == EventsStatusCode.OK));
                  // A cached file is usable while its age is under 30 days; a file modified 31
                  // days ago is 2,678,400,000 ms old and fails the test.
                  call.setUseCachedObjectCondition(
                      file ->
                          ((System.currentTimeMillis() - file.lastModified())
                              < DISK_CACHE_MAX_VALIDITY));
                  // INVALID_SESSION is the only status this check flags as an auth error.
                  call.setCheckAuthError(
                      reply -> {
                        return (reply.status == EventsStatusCode.INVALID_SESSION);
                      });
                  return call;
                });

    // Registers the cache under the GetEventPool2Call class, so calls of that type are tied to
    // this cache.
    bindCall(EventsServiceClient.GetEventPool2Call.class, eventCache);
  }
}
