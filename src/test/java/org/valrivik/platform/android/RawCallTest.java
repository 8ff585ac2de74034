/*
 * Runs a raw HTTP call through ObservableRawCall for the dashboard plugin and checks both its
 * progress stream and its data stream. IconCall builds an OkHttp request whose query names the
 * action and plugin, then turns the response into the body's byte count. The call wraps IconCall
 * together with a request info that names the plugin. The test subscribes to download progress
 * first and then to the data through the home fragment's RequestObserver. It waits until both have
 * reported, then checks which path the server saw.
 */
package org.valrivik.platform.android;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.valrivik.platform.android.core.ValriVikFragment;
import org.valrivik.platform.android.io.ObservableRawCall;
import org.valrivik.platform.android.io.RawMethodCall;
import org.valrivik.platform.android.io.RawRequestInfo;
import org.valrivik.platform.android.io.ValriVikHttpClient;
import org.valrivik.platform.android.utils.TrackingProgressOption;
import org.valrivik.testing.StandIn;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;
import rx.Observer;

import static org.junit.Assert.assertTrue;
import static org.valrivik.testing.StandIn.launchHome;
import static org.valrivik.testing.StandIn.waitFor;

@RunWith(RobolectricTestRunner.class)
public class RawCallTest {

    @Rule
    public StandIn standIn = new StandIn();

    /** Downloads a plugin icon from the dashboard's raw endpoint. */
    private static class IconCall extends RawMethodCall<String, Integer> {
        IconCall(Context context, String pluginId) {
            super(context, pluginId);
        }

        @Override
        public Request buildRequest() {
            // DUMMY_URL only supplies a base for the query parameters. The assertion at the end
            // expects the server to see the path /raw-dashboard for the plugin id "dashboard"
            // given in the request info.
            return new Request.Builder().url(ValriVikHttpClient.DUMMY_URL.newBuilder()
                    .addQueryParameter("action", "get_plugin_icon").addQueryParameter("plugin_id", getRequest()).build()).build();
        }

        @Override
        public Integer handleResponse(Response response) throws IOException {
            // Reads the whole body into memory just to count it. A non-empty body makes size[0]
            // greater than 0, which the wait below depends on.
            return response.body().bytes().length;
        }
    }

    @Test
    public void rawCallReportsProgressAndItsResult() {
        ValriVikFragment home = (ValriVikFragment) ((FragmentActivity) launchHome()).getSupportFragmentManager().getFragments().get(0);
        // No variant, no call preprocessor, and no response is ever treated as an auth error, so
        // only the plugin id shapes the call.
        RawRequestInfo info = new RawRequestInfo() {
            @Override
            public String pluginId() {
                return "dashboard";
            }

            @Override
            public String variant() {
                return null;
            }

            @Override
            public boolean checkAuthError(Response response) {
                return false;
            }

            @Override
            public com.annimon.stream.function.Consumer<Call> callPreprocessor() {
                return null;
            }
        };
        ObservableRawCall<Integer> call = new ObservableRawCall<>(home.getContext(), info, new IconCall(home.getContext(), "guide"));
        // The waitFor condition reads this list while the observer may still be adding to it.
        List<Integer> progress = new CopyOnWriteArrayList<>();
        call.subscribeToWorkingProgressChange(new Observer<Integer>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onNext(Integer value) {
                progress.add(value);
            }
        }, TrackingProgressOption.TRACKING_DOWNLOAD);
        // A one-element array lets the anonymous observer store the result, because a captured
        // local must be effectively final.
        int[] size = {0};
        call.subscribeToData(home.new RequestObserver<Integer>() {
            @Override
            public void onEmit(Integer data) {
                size[0] = data;
            }
        });
        // The test treats a final value of -1 as the end of progress reports, and it needs both
        // that marker and a non-zero size before asserting.
        waitFor(() -> size[0] > 0 && progress.get(progress.size() - 1) == -1);
        // Intermediate values may be dropped when the main thread lags; the end of the download is not
        assertTrue(progress.contains(100));
        assertTrue(standIn.server.requests().stream().anyMatch(r -> r.path.equals("/raw-dashboard")));
    }
}
