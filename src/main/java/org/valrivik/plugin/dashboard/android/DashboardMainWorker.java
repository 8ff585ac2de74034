/*
 * Binds three server calls on the dashboard worker, each behind an in-memory cache of up to
 * MEMORY_CACHE_MAX_SIZE entries that is keyed by request. The config call also uses a disk cache
 * in EMIT_TWICE mode and never reports an error. The two plugin-URL calls treat any status other
 * than OK as an error and AUTHENTICATION_ERROR as an auth error. The extended variant builds its
 * call lazily through produceGetPluginUrlCall, which first follows the request's redirectUrl with
 * a single HTTP request and sends the resolved Location to the server instead.
 */
package org.valrivik.plugin.dashboard.android;

import android.os.Bundle;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

import org.valrivik.platform.android.cache.GenericInMemoryCache;
import org.valrivik.platform.android.cache.ThriftyCacheUsageMode;
import org.valrivik.platform.android.core.GlobalContext;
import org.valrivik.platform.android.core.ValriVikWorker;
import org.valrivik.platform.android.io.GenericObservableThriftCall;
import org.valrivik.platform.android.io.ObservableThriftCall;
import org.valrivik.platform.android.io.ValriVikHttpClient;
import org.valrivik.plugin.dashboard.thrift.DashboardConfigResponse;
import org.valrivik.plugin.dashboard.thrift.DashboardPluginUrlRequest;
import org.valrivik.plugin.dashboard.thrift.DashboardPluginUrlResponse;
import org.valrivik.plugin.dashboard.thrift.DashboardServiceClient;
import org.valrivik.plugin.dashboard.thrift.DashboardStatus;

import timber.log.Timber;

/**
 * The worker part (or "back-end") of the Dashboard plugin.
 */
public class DashboardMainWorker extends ValriVikWorker {

    /**
     * Size limit passed to each of the three in-memory caches.
     */
    private static final int MEMORY_CACHE_MAX_SIZE = 30;
    // one year, counted as twelve 30-day months
    private static final long DISK_CACHE_MAX_VALIDITY = 12L * 30L * 24L * 60L * 60L * 1000L;

    // ----------------------------------------------------------------
    // Worker
    // ----------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Captured once so that the lazy factory of the extended call can reach the HTTP client
        // later.
        final GlobalContext globalContext = (GlobalContext) getContext().getApplicationContext();

        bindCall(DashboardServiceClient.GetConfigCall.class, new GenericInMemoryCache<>(MEMORY_CACHE_MAX_SIZE, req -> {
            // The error check returns false for every response, so any config reply that arrives
            // counts as a success.
            ObservableThriftCall<DashboardConfigResponse> call =
                    new ObservableThriftCall<>(getContext(),
                            new DashboardServiceClient.GetConfigCall(getDummyCallback()),
                            getThriftRequestInfo(),
                            resp -> false, req);
            // Responses are written to and read from disk with DashboardConfigResponse.ADAPTER.
            call.setCacheMode(ThriftyCacheUsageMode.EMIT_TWICE, DashboardConfigResponse.ADAPTER, true);
            // Every config response is kept in the disk cache.
            call.setKeepInCacheCondition(resp -> true);
            // A cached file is used only if it is younger than 360 days (31,104,000,000 ms); for
            // example, a file last written 400 days ago is ignored.
            call.setUseCachedObjectCondition(f ->
                    (System.currentTimeMillis() - f.lastModified()) < DISK_CACHE_MAX_VALIDITY);
            return call;
        }));

        bindCall(DashboardServiceClient.GetPluginUrlCall.class, new GenericInMemoryCache<>(MEMORY_CACHE_MAX_SIZE, req ->
        {
            // The request must be a DashboardPluginUrlRequest, or the cast throws
            // ClassCastException.
            ObservableThriftCall<DashboardPluginUrlResponse> call = new ObservableThriftCall<>(getContext(),
                    new DashboardServiceClient.GetPluginUrlCall((DashboardPluginUrlRequest) req, getDummyCallback()),
                    getThriftRequestInfo(),
                    resp -> resp.status != DashboardStatus.OK,
                    req);
            call.setCheckAuthError(resp ->
                    resp.status == DashboardStatus.AUTHENTICATION_ERROR);
            return call;
        }));

        bindCall(GetPluginUrlExtendedCall.class, new GenericInMemoryCache<>(MEMORY_CACHE_MAX_SIZE, req ->
        {
            // The HTTP redirect lookup runs only when the factory is invoked, not at bind time;
            // mapResponse passes the response through unchanged.
            GenericObservableThriftCall<DashboardPluginUrlResponse, DashboardPluginUrlResponse> call =
                    new GenericObservableThriftCall<>(getContext(),
                    /*methodCallFactory=*/ () -> produceGetPluginUrlCall(globalContext, (DashboardPluginUrlRequest) req),
                    /*thriftRequestInfo=*/  getThriftRequestInfo(),
                    /*checkError=*/        resp -> resp.status != DashboardStatus.OK,
                    /*mapResponse=*/       resp -> resp,
                    /*cacheKey=*/          req);
            call.setCheckAuthError(resp ->
                    resp.status == DashboardStatus.AUTHENTICATION_ERROR);
            return call;
        }));
    }

    /**
     * Blocks on a synchronous HTTP call and throws IOException if it fails; it returns the
     * extended call carrying either the resolved URL or the original request.
     */
    private GetPluginUrlExtendedCall produceGetPluginUrlCall(GlobalContext globalContext,
                                                             DashboardPluginUrlRequest request)
            throws IOException {
        // Follow the redirect URL once by hand and send the resolved location to the server instead.
        Request httpRequest = new Request.Builder().url(request.redirectUrl).build();
        Call httpCall = ValriVikHttpClient.get(globalContext).newCall(httpRequest);

        Response httpResponse = httpCall.execute();
        // Without a redirect status, the error is only logged and the original redirectUrl is sent
        // unchanged.
        if(!httpResponse.isRedirect()) {
            Timber.e("Did not redirect; Server broke contract");
        } else {
            // If the response has no Location header, header() returns null and that null becomes
            // the new redirectUrl.
            request = new DashboardPluginUrlRequest.Builder(request)
                    .redirectUrl(httpResponse.header("Location")).build();
        }
        // The response body is never read; closing the response releases its connection.
        httpResponse.close();
        return new GetPluginUrlExtendedCall(request, getDummyCallback());
    }
}
