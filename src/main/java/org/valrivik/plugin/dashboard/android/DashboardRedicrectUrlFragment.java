/*
 * Resolves an incoming link into a plugin URL and opens it, showing a progress screen in the
 * meantime. onCreate reads the DATA_URI argument in one of three ways. Old-style links on the app
 * scheme supply pluginId and redirectUrl query parameters. Links on applink.valrivik.org are
 * rewritten into a real URL and opened at once. Any other URI is sent whole as the redirect URL
 * under the plugin id "AppLink". onResume then asks the worker's GetPluginUrlCall for the plugin
 * URL, or shows an error snackbar when no plugin id was set. The returned URL is opened and the
 * activity finished. Subscriptions are cleared on pause and before every request.
 */
package org.valrivik.plugin.dashboard.android;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Arrays;
import java.util.LinkedList;

import org.valrivik.platform.android.R;
import org.valrivik.platform.android.core.ValriVikActivity;
import org.valrivik.platform.android.core.ValriVikFragment;
import org.valrivik.platform.android.io.ObservableThriftCall;
import org.valrivik.platform.android.utils.ObjectUtils;
import org.valrivik.plugin.dashboard.thrift.DashboardPluginUrlRequest;
import org.valrivik.plugin.dashboard.thrift.DashboardPluginUrlResponse;
import org.valrivik.plugin.dashboard.thrift.DashboardServiceClient;

import rx.subscriptions.CompositeSubscription;

import timber.log.Timber;

public class DashboardRedicrectUrlFragment extends ValriVikFragment {
    /**
     * Query parameter names that old-style links use.
     */
    private static final String PLUGIN_ID = "pluginId";
    private static final String REDIRECT_URL = "redirectUrl";

    /**
     * Stays null unless a link supplied it; onResume then shows the error snackbar instead of
     * sending a request.
     */
    private String mPluginId = null;
    private String mRedirectUrl = null;
    private DashboardMainWorker mWorker = null;
    /**
     * Holds the data and progress subscriptions of the current request.
     */
    private CompositeSubscription mSubscriptions = new CompositeSubscription();
    private ProgressBar mProgressBar = null;

    /*------------------------------- LIFE CYCLE ----------------------------------*/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWorker = ValriVikFragment.createOrGetWorker(this, DashboardMainWorker.class);
        Uri uri = ObjectUtils.ifNotNull(this::getArguments, arg -> (Uri) arg.getParcelable("DATA_URI"));

        // Old style links
        if (uri != null && getString(R.string.pc_scheme).equals(uri.getScheme())) {
            if (uri.getQueryParameter(PLUGIN_ID) != null) {
                mPluginId = uri.getQueryParameter(PLUGIN_ID);
            }

            if (uri.getQueryParameter(REDIRECT_URL) != null) {
                mRedirectUrl = uri.getQueryParameter(REDIRECT_URL);
            }
        } else if (uri != null && "applink.valrivik.org".equals(uri.getAuthority())) {
            // New style app links: /<scheme>/<host>/<path...>
            String[] pathSegments = uri.getPath().split("/");
            LinkedList<String> pathSegmentList = new LinkedList<>(Arrays.asList(pathSegments));
            if (pathSegments.length > 2 && isSupportedAppLinkScheme(pathSegments[1])) {
                // Drops the leading empty segment, then takes the scheme and the host.
                pathSegmentList.removeFirst();
                final String newScheme = pathSegmentList.removeFirst();
                String newHost = pathSegmentList.removeFirst();

                // Restores a leading empty element so that the join produces an absolute path:
                // ["", "a", "b"] becomes "/a/b".
                pathSegmentList.addFirst("");
                if ("platform".equals(newHost)) {  // Special case link to the platform itself
                    newHost = "platform.valrivik.org";
                } else {  // Link to a plugin
                    // For example, host "foo" becomes "foo.plugin.valrivik.org".
                    newHost += ".plugin.valrivik.org";
                }
                final String newPath = TextUtils.join("/", pathSegmentList);

                openUrlAndFinish(uri.buildUpon().path(newPath).scheme(newScheme).authority(newHost).toString());
            } else {
                Timber.e("Got an applink with bad format: %s", uri);
            }
        } else if (uri != null) {
            // Any other URI is passed whole to the server, which resolves it under the plugin id
            // "AppLink".
            mPluginId = "AppLink";
            mRedirectUrl = uri.toString();
        }

        // Lets the user dismiss the screen by tapping outside it.
        safeCallOnParent(ValriVikActivity.class, activity -> activity.setFinishOnTouchOutside(true));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sdk_2_operation_in_progress, container, false);
        TextView nameTv = view.findViewById(R.id.sdk_2_operation_name);
        View cancelButton = view.findViewById(R.id.sdk_2_operation_cancel);

        mProgressBar = view.findViewById(R.id.sdk_2_operation_progress);
        nameTv.setText(R.string.sdk_one_moment_please);
        // INVISIBLE keeps the button's space in the layout while hiding it.
        cancelButton.setVisibility(View.INVISIBLE);
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // No results arrive while paused; onResume issues the request again.
        mSubscriptions.clear();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mPluginId != null) {
            updateDisplay();
        } else {
            showErrorRetrySnackBar(null);
        }
    }

    /*------------------------------------------------------------------------------*/

    private void updateDisplay() {
        // Clears earlier subscriptions so that a retry never leaves two observers on the screen.
        mSubscriptions.clear();

        DashboardPluginUrlRequest request = new DashboardPluginUrlRequest.Builder()
                .pluginId(mPluginId)
                .redirectUrl(mRedirectUrl)
                .build();

        // Goes through the worker's cached call, so an identical request can be served from the
        // in-memory cache.
        ObservableThriftCall<DashboardPluginUrlResponse> call =
                mWorker.methodCall(DashboardServiceClient.GetPluginUrlCall.class, request);

        RequestObserver<DashboardPluginUrlResponse> observer = new RequestObserver<DashboardPluginUrlResponse>() {
            @Override
            public void onErrorRetry() {
                updateDisplay();
            }

            @Override
            public void onEmit(DashboardPluginUrlResponse data) {
                openUrlAndFinish(data.pluginUrl);
            }
        };

        mSubscriptions.add(call.subscribeToData(observer));
        // Ties the progress bar to the call's working state.
        mSubscriptions.add(call.subscribeToWorkingStateChange(ObservableThriftCall.getGlueFor(mProgressBar)));
    }

    private boolean isSupportedAppLinkScheme(String scheme) {
        // The comparison ignores case, so "HTTPS" is accepted as well.
        return "http".equalsIgnoreCase(scheme)
                || "https".equalsIgnoreCase(scheme)
                || getString(R.string.pc_scheme).equalsIgnoreCase(scheme);
    }

    private void openUrlAndFinish(String url) {
        // Opens the URL first, then finishes the parent ValriVikActivity.
        safeCallOnParent(ValriVikActivity.class, activity -> {
            activity.openUrl(url);
            activity.finish();
        });
    }
}
