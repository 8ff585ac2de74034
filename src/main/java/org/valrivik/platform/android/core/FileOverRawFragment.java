/*
 * Downloads a file through a raw plugin call, shows progress, and then opens the file in whatever
 * app views its type. onCreate builds the call from the URI in the arguments, onResume subscribes
 * to its progress and data, and onPause drops those subscriptions. Back or the cancel button also
 * clears them and finishes with RESULT_CANCELED. The body is kept under raw-files in the cache
 * directory and handed out through a FileProvider content URI.
 */
package org.valrivik.platform.android.core;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import okhttp3.Request;
import okhttp3.Response;

import org.valrivik.platform.android.R;
import org.valrivik.platform.android.io.ObservableRawCall;
import org.valrivik.platform.android.io.RawMethodCall;
import org.valrivik.platform.android.io.RawRequestInfo;
import org.valrivik.platform.android.io.ValriVikHttpClient;
import org.valrivik.platform.android.utils.StringUtils;
import org.valrivik.platform.android.utils.TrackingProgressOption;

import rx.subscriptions.CompositeSubscription;

/**
 * Downloads a file from a plugin's raw endpoint, with progress, and opens it. The route is
 * {@code <scheme>://platform.valrivik.org/<pluginId>[/<variant>]/fileOverRaw?<query>}; the query
 * goes to the raw call as it is.
 */
public class FileOverRawFragment extends ValriVikFragment {

    /**
     * Holds the progress and data subscriptions made in onResume; it is cleared on pause and on
     * back, so no result is handled afterwards.
     */
    private final CompositeSubscription subscriptions = new CompositeSubscription();
    private ProgressBar progressBar;
    private ObservableRawCall<File> call;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri uri = requireArguments().getParcelable("DATA_URI");
        List<String> path = uri.getPathSegments();
        // The first path segment is the plugin id; the second is the variant only when a third
        // segment follows. E.g. /news/fileOverRaw has no variant, and /news/campusA/fileOverRaw
        // gives campusA.
        RawRequestInfo info = RawRequestInfo.of(path.get(0), path.size() > 2 ? path.get(1) : null);
        call = new ObservableRawCall<>(requireContext(), info, new RawMethodCall<Uri, File>(requireContext(), uri) {
            @Override
            public Request buildRequest() {
                // Only the route's encoded query travels with the request; it is appended
                // unchanged to the dummy URL.
                return new Request.Builder().url(ValriVikHttpClient.DUMMY_URL + "?" + getRequest().getEncodedQuery()).build();
            }

            @Override
            public File handleResponse(Response response) throws IOException {
                // A non-2xx code becomes an IOException, and the response is closed in every case,
                // including when saving throws.
                try {
                    if (!response.isSuccessful()) {
                        throw new IOException("Download failed with HTTP " + response.code());
                    }
                    return save(getContext(), response);
                } finally {
                    response.close();
                }
            }
        });
        // Returning true keeps ValriVikActivity.onBackPressed from also running the default back
        // action.
        safeCallOnParent(ValriVikActivity.class, activity -> activity.setBackButtonInterceptor(() -> {
            subscriptions.clear();
            sendResultAndFinish(Activity.RESULT_CANCELED, new Intent());
            return true;
        }));
    }

    /**
     * Keeps the body in the cache, under the name that Content-Disposition gives.
     */
    private static File save(Context context, Response response) throws IOException {
        String disposition = StringUtils.treatNullAsEmpty(response.header("Content-Disposition"));
        // Example: for attachment; filename="report.pdf" the 9 characters of filename= are skipped
        // and the quotes removed, giving report.pdf. Without filename= the name is download.
        int at = disposition.indexOf("filename=");
        String name = at < 0 ? "download" : disposition.substring(at + 9).replace("\"", "").trim();
        File dir = new File(context.getCacheDir(), "raw-files");
        dir.mkdirs();
        // getName keeps only the last path component, so the file lands directly in raw-files; an
        // earlier download with the same name is overwritten.
        File file = new File(dir, new File(name).getName());
        try (InputStream in = response.body().byteStream(); FileOutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        return file;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sdk_2_operation_in_progress, container, false);
        ((TextView) view.findViewById(R.id.sdk_2_operation_name)).setText(R.string.sdk_one_moment_please);
        progressBar = view.findViewById(R.id.sdk_2_operation_progress);
        // Goes through onBackPressed, so the interceptor from onCreate cancels the download and
        // finishes the screen.
        view.findViewById(R.id.sdk_2_operation_cancel).setOnClickListener(v -> safeCallOnParent(ValriVikActivity.class, ValriVikActivity::onBackPressed));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        subscriptions.add(call.subscribeToWorkingProgressChange(ObservableRawCall.getGlueFor(progressBar), TrackingProgressOption.TRACKING_DOWNLOAD));
        subscriptions.add(call.subscribeToData(new RequestObserver<File>() {
            @Override
            public void onEmit(File file) {
                // The file is exposed through a content URI, and the viewing app gets read access;
                // the MIME type comes from the content resolver and may be null.
                Uri content = FileProvider.getUriForFile(requireContext(), requireContext().getPackageName() + ".files", file);
                String type = requireContext().getContentResolver().getType(content);
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(content, type)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
                    sendResultAndFinish(Activity.RESULT_OK, new Intent());
                } catch (ActivityNotFoundException e) {
                    showErrorRetrySnackBar(null);
                }
            }

            @Override
            public void onErrorRetry() {
                // The cache is dropped first so the retry fetches again; onResume then subscribes
                // anew.
                call.invalidateCache();
                onResume();
            }
        }));
    }

    @Override
    public void onPause() {
        super.onPause();
        subscriptions.clear();
    }
}
