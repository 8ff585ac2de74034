/*
 * Registers four forum calls with this worker so that fragments can look them up by call class.
 * Each bindCall pairs a call class with a GenericInMemoryCache whose factory turns a request into
 * a configured ObservableThriftCall. The two read calls, for discussions and posts, also get a
 * disk cache with a 30-day freshness window. The two add calls only get the error and
 * authentication checks.
 */
package org.valrivik.plugin.moodle.android;

import android.os.Bundle;

import org.valrivik.platform.android.cache.GenericInMemoryCache;
import org.valrivik.platform.android.cache.ThriftyCacheUsageMode;
import org.valrivik.platform.android.core.ValriVikWorker;
import org.valrivik.platform.android.io.ObservableThriftCall;
import org.valrivik.plugin.moodle.thrift.MoodleForumAddRequest2;
import org.valrivik.plugin.moodle.thrift.MoodleForumAddResponse2;
import org.valrivik.plugin.moodle.thrift.MoodleForumDiscussionsResponse2;
import org.valrivik.plugin.moodle.thrift.MoodleForumPostsResponse2;
import org.valrivik.plugin.moodle.thrift.MoodleServiceClient;
import org.valrivik.plugin.moodle.thrift.MoodleSimpleIdRequest;
import org.valrivik.plugin.moodle.thrift.MoodleStatusCode2;

public class MoodleForumWorker extends ValriVikWorker {

    /**
     * Size limit given to each of the four in-memory caches of built calls.
     */
    private static final int MEMORY_CACHE_MAX_SIZE = 30;
    /**
     * 1000*60*60*24 = 86,400,000 ms (one day) still fits in an int, and the final 30L turns the
     * product into a long: 2,592,000,000 ms, or 30 days. Without the L the product would pass
     * Integer.MAX_VALUE (2,147,483,647) and wrap.
     */
    private static final long DISK_CACHE_MAX_VALIDITY = 1000 * 60 * 60 * 24 * 30L;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The factory gets the untyped request and casts it to MoodleSimpleIdRequest, so only that
        // request type may be sent with GetDiscussionsCall. The predicate is true for every status
        // except OK, including a null status, because it calls OK.equals(...) rather than
        // statusCode.equals(...).
        bindCall(MoodleServiceClient.GetDiscussionsCall.class, new GenericInMemoryCache<>(MEMORY_CACHE_MAX_SIZE, request -> {
            ObservableThriftCall<MoodleForumDiscussionsResponse2> call = new ObservableThriftCall<>(getContext(),
                    new MoodleServiceClient.GetDiscussionsCall((MoodleSimpleIdRequest) request, getDummyCallback()),
                    getThriftRequestInfo(),
                    response -> !MoodleStatusCode2.OK.equals(response.statusCode),
                    request);
            // The response ADAPTER is passed so the cache layer can write this Thrift response
            // type to disk and read it back.
            call.setCacheMode(ThriftyCacheUsageMode.EMIT_TWICE, MoodleForumDiscussionsResponse2.ADAPTER, true);
            // Only OK responses are stored, so an error reply never replaces good cached data.
            call.setKeepInCacheCondition(response -> response.statusCode == MoodleStatusCode2.OK);
            // A disk entry is used only while it is younger than DISK_CACHE_MAX_VALIDITY; for
            // example, a file last modified 31 days ago fails this test.
            call.setUseCachedObjectCondition(f -> System.currentTimeMillis() - f.lastModified() < DISK_CACHE_MAX_VALIDITY);
            // An AUTHENTICATION_ERROR status is reported as an authentication failure instead of
            // being delivered as normal data.
            call.setCheckAuthError(response -> response.statusCode == MoodleStatusCode2.AUTHENTICATION_ERROR);
            return call;
        }));

        // Same setup as the discussions call, but for posts, with the posts response adapter.
        bindCall(MoodleServiceClient.GetPostsCall.class, new GenericInMemoryCache<>(MEMORY_CACHE_MAX_SIZE, request -> {
            ObservableThriftCall<MoodleForumPostsResponse2> call = new ObservableThriftCall<>(getContext(),
                    new MoodleServiceClient.GetPostsCall((MoodleSimpleIdRequest) request, getDummyCallback()),
                    getThriftRequestInfo(),
                    response -> !MoodleStatusCode2.OK.equals(response.statusCode),
                    request);
            call.setCacheMode(ThriftyCacheUsageMode.EMIT_TWICE, MoodleForumPostsResponse2.ADAPTER, true);
            call.setKeepInCacheCondition(response -> response.statusCode == MoodleStatusCode2.OK);
            call.setUseCachedObjectCondition(f -> System.currentTimeMillis() - f.lastModified() < DISK_CACHE_MAX_VALIDITY);
            call.setCheckAuthError(response -> response.statusCode == MoodleStatusCode2.AUTHENTICATION_ERROR);
            return call;
        }));

        // The add calls set no cache mode or cache conditions, so each one goes to the server
        // without any disk caching.
        bindCall(MoodleServiceClient.AddDiscussionCall.class, new GenericInMemoryCache<>(MEMORY_CACHE_MAX_SIZE, request -> {
            ObservableThriftCall<MoodleForumAddResponse2> call = new ObservableThriftCall<>(getContext(),
                    new MoodleServiceClient.AddDiscussionCall((MoodleForumAddRequest2) request, getDummyCallback()),
                    getThriftRequestInfo(),
                    response -> !MoodleStatusCode2.OK.equals(response.statusCode),
                    request);
            call.setCheckAuthError(response -> response.statusCode == MoodleStatusCode2.AUTHENTICATION_ERROR);
            return call;
        }));

        bindCall(MoodleServiceClient.AddPostCall.class, new GenericInMemoryCache<>(MEMORY_CACHE_MAX_SIZE, request -> {
            ObservableThriftCall<MoodleForumAddResponse2> call = new ObservableThriftCall<>(getContext(),
                    new MoodleServiceClient.AddPostCall((MoodleForumAddRequest2) request, getDummyCallback()),
                    getThriftRequestInfo(),
                    response -> !MoodleStatusCode2.OK.equals(response.statusCode),
                    request);
            call.setCheckAuthError(response -> response.statusCode == MoodleStatusCode2.AUTHENTICATION_ERROR);
            return call;
        }));

    }
}
