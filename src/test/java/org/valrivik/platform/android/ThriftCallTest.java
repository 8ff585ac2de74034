/*
 * Drives ObservableThriftCall directly with the dashboard getConfig method, covering encoding,
 * caching and session handling. getConfig wraps a method call with request info for the dashboard
 * plugin and the chosen variant. run subscribes a Received collector and polls until onCompleted
 * or onError has set done. The tests stop the server, expire sessions, or log in with right or
 * wrong passwords to push the call into its cache-fallback and authentication paths.
 */
package org.valrivik.platform.android;

import android.app.Activity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.valrivik.platform.android.cache.FromCacheBecauseError;
import org.valrivik.platform.android.cache.ThriftyCacheUsageMode;
import org.valrivik.platform.android.core.ValriVikWorker;
import org.valrivik.platform.android.errors.AuthenticationError;
import org.valrivik.platform.android.io.ObservableThriftCall;
import org.valrivik.platform.android.io.ThriftRequestInfo;
import org.valrivik.plugin.dashboard.thrift.DashboardConfigResponse;
import org.valrivik.plugin.dashboard.thrift.DashboardServiceClient;
import org.valrivik.testing.StandIn;

import com.microsoft.thrifty.protocol.MessageMetadata;
import com.microsoft.thrifty.protocol.Protocol;
import com.microsoft.thrifty.service.MethodCall;
import com.microsoft.thrifty.service.TMessageType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import rx.Observer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.valrivik.testing.StandIn.app;
import static org.valrivik.testing.StandIn.launchHome;
import static org.valrivik.testing.StandIn.shows;
import static org.valrivik.testing.StandIn.waitFor;

@RunWith(RobolectricTestRunner.class)
public class ThriftCallTest {

    @Rule
    public StandIn standIn = new StandIn();

    /** What a subscription received. */
    private static class Received implements Observer<DashboardConfigResponse> {
        final List<DashboardConfigResponse> values = new ArrayList<>();
        Throwable error;
        boolean done;

        @Override
        public void onCompleted() {
            done = true;
        }

        @Override
        public void onError(Throwable e) {
            error = e;
            done = true;
        }

        @Override
        public void onNext(DashboardConfigResponse value) {
            values.add(value);
        }
    }

    /** getConfig as a call whose send and receive stay protected, as MethodCall declares them. */
    private static class ProtectedGetConfigCall extends MethodCall<DashboardConfigResponse> {
        private final DashboardServiceClient.GetConfigCall call = new DashboardServiceClient.GetConfigCall(ValriVikWorker.getDummyCallback());

        ProtectedGetConfigCall() {
            super("getConfig", TMessageType.CALL, ValriVikWorker.getDummyCallback());
        }

        @Override
        protected void send(Protocol protocol) throws IOException {
            call.send(protocol);
        }

        @Override
        protected DashboardConfigResponse receive(Protocol protocol, MessageMetadata metadata) throws Exception {
            return call.receive(protocol, metadata);
        }
    }

    private static ObservableThriftCall<DashboardConfigResponse> getConfig(String variant) {
        return getConfig(variant, new DashboardServiceClient.GetConfigCall(ValriVikWorker.getDummyCallback()));
    }

    private static ObservableThriftCall<DashboardConfigResponse> getConfig(String variant, MethodCall<DashboardConfigResponse> call) {
        ThriftRequestInfo info = new ThriftRequestInfo() {
            @Override
            public String pluginId() {
                return "dashboard";
            }

            @Override
            public String variant() {
                return variant;
            }
        };
        return new ObservableThriftCall<>(app(), call, info, resp -> false, null);
    }

    private static Received run(ObservableThriftCall<DashboardConfigResponse> call) {
        Received received = new Received();
        // Subscribing is the only step that starts the call, and run returns only after a terminal
        // event.
        call.subscribeToData(received);
        waitFor(() -> received.done);
        return received;
    }

    @Test
    public void callWithProtectedSendAndReceiveIsWrittenAndRead() {
        Received received = run(getConfig(null, new ProtectedGetConfigCall()));
        assertEquals(1, received.values.size());
        assertTrue(received.values.get(0).plugins.size() > 0);
    }

    @Test
    public void emitTwiceShowsTheCachedCopyWhenTheServerIsDown() {
        Activity first = launchHome();
        waitFor(() -> shows(first, "Campus guide"));
        // The first launch has already loaded the config. With the server stopped, the second home
        // screen still shows "Campus guide", so its content comes from the cached copy.
        standIn.server.stop();

        Activity second = launchHome();
        waitFor(() -> shows(second, "Campus guide"));
    }

    @Test
    public void useCacheOnErrorHandsTheCachedCopyWithTheError() {
        ObservableThriftCall<DashboardConfigResponse> call = getConfig(null);
        call.setCacheMode(ThriftyCacheUsageMode.USE_CACHE_ON_ERROR, DashboardConfigResponse.ADAPTER, false);
        // Keeping every response makes sure the online result is stored. The offline call then
        // sets no keep condition, and gets that stored value back inside a FromCacheBecauseError,
        // equal to the online value.
        call.setKeepInCacheCondition(resp -> true);
        Received online = run(call);
        assertEquals(1, online.values.size());

        standIn.server.stop();
        ObservableThriftCall<DashboardConfigResponse> offline = getConfig(null);
        offline.setCacheMode(ThriftyCacheUsageMode.USE_CACHE_ON_ERROR, DashboardConfigResponse.ADAPTER, false);
        Received received = run(offline);
        assertTrue(received.error instanceof FromCacheBecauseError);
        assertEquals(online.values.get(0), ((FromCacheBecauseError) received.error).cachedValue);

        // Refusing every cached file and invalidating the cache leaves only the network. The
        // error's cause is then the connection failure itself.
        offline.setUseCachedObjectCondition(file -> false);
        offline.invalidateCache();
        assertTrue(run(offline).error.getCause() instanceof java.net.ConnectException);
    }

    @Test
    public void expiredSessionIsRenewedSilently() throws Exception {
        assertTrue(app().logIn("staff", "student", "secret"));
        String session = app().getSessionId("staff");
        // Sessions expire on the server while the refresh token from logIn stays. The call still
        // gets one value, and a new session id is stored for "staff".
        standIn.server.expireSessions();

        Received received = run(getConfig("staff"));
        assertEquals(1, received.values.size());
        assertNotEquals(session, app().getSessionId("staff"));
    }

    @Test
    public void withoutRefreshTokenTheCallFailsWithAuthenticationError() throws Exception {
        // Before any login, "staff" has no session and the call fails with AuthenticationError. A
        // rejected login leaves that state as it was, so the second call fails the same way.
        assertTrue(run(getConfig("staff")).error instanceof AuthenticationError);
        assertTrue(!app().logIn("staff", "student", "wrong"));
        assertTrue(run(getConfig("staff")).error instanceof AuthenticationError);
    }
}
