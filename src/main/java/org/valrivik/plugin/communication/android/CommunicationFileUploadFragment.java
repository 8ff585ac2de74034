/*
 * Runs one upload of a file attached to a message and reports the result to the hosting activity.
 * onCreate builds the request from the arguments and installs a Back handler on the host. Each
 * onResume starts or re-attaches the call through upload(), and onPause detaches the progress and
 * data listeners. Cancellation relies on two subscription groups: subscriptions holds the
 * listeners, while cancelSubscriptions holds the handle returned by cancelOnUnsubscribe, which
 * onPause leaves in place.
 */
package org.valrivik.plugin.communication.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.valrivik.platform.android.R;
import org.valrivik.platform.android.core.ValriVikActivity;
import org.valrivik.platform.android.core.ValriVikFragment;
import org.valrivik.platform.android.io.ObservableRawCall;
import org.valrivik.platform.android.utils.TrackingProgressOption;
import org.valrivik.plugin.communication.android.io.UploadFileCall;
import org.valrivik.plugin.communication.android.io.UploadFileRequest;
import org.valrivik.plugin.communication.thrift.CommAttachment;

import rx.subscriptions.CompositeSubscription;

/**
 * Uploads a file (arguments "MESSAGE_ID_KEY" and "FILE_URI_KEY") with its progress, and finishes
 * with the new attachment under "ATTACHMENT_EXTRA". Back cancels the upload.
 */
public class CommunicationFileUploadFragment extends ValriVikFragment {

    /**
     * Progress and data listeners, cleared on each pause and before each new upload() so that
     * callbacks never stack up.
     */
    private final CompositeSubscription subscriptions = new CompositeSubscription();
    /**
     * Cleared only by the Back handler, so pausing the screen drops the listeners while leaving
     * these handles untouched.
     */
    private final CompositeSubscription cancelSubscriptions = new CompositeSubscription();
    private CommunicationMainWorker worker;
    private UploadFileRequest request;
    private ProgressBar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        request = new UploadFileRequest(requireArguments().getString("MESSAGE_ID_KEY"),
                (Uri) requireArguments().getParcelable("FILE_URI_KEY"));
        worker = createOrGetWorker(this, CommunicationMainWorker.class);
        // Does nothing unless the parent is a ValriVikActivity. Disabling finish-on-touch-outside
        // keeps a stray tap from closing the screen mid-upload without going through the cancel
        // path.
        safeCallOnParent(ValriVikActivity.class, activity -> {
            activity.setFinishOnTouchOutside(false);
            activity.setBackButtonInterceptor(() -> {
                // The cancel handles are cleared before the listeners, then the screen finishes
                // with RESULT_CANCELED and an empty intent.
                cancelSubscriptions.clear();
                subscriptions.clear();
                sendResultAndFinish(Activity.RESULT_CANCELED, new Intent());
                return true;
            });
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sdk_2_operation_in_progress, container, false);
        ((TextView) view.findViewById(R.id.sdk_2_operation_name)).setText(org.valrivik.plugin.communication.R.string.communication_uploading_file);
        progressBar = view.findViewById(R.id.sdk_2_operation_progress);
        // Routes the on-screen cancel button through the activity's back handling, the same path
        // the Back key takes.
        view.findViewById(R.id.sdk_2_operation_cancel).setOnClickListener(v -> safeCallOnParent(ValriVikActivity.class, ValriVikActivity::onBackPressed));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Called on every resume, including returning from the background, so the listeners
        // dropped in onPause are re-attached here.
        upload();
    }

    private void upload() {
        // Drops any previous listeners first, so a retry or a second resume does not leave two
        // observers finishing the screen.
        subscriptions.clear();
        ObservableRawCall<CommAttachment> call = worker.methodCall(UploadFileCall.class, request);
        subscriptions.add(call.subscribeToWorkingProgressChange(ObservableRawCall.getGlueFor(progressBar), TrackingProgressOption.TRACKING_UPLOAD));
        subscriptions.add(call.subscribeToData(new RequestObserver<CommAttachment>() {
            @Override
            public void onEmit(CommAttachment attachment) {
                sendResultAndFinish(Activity.RESULT_OK, new Intent().putExtra("ATTACHMENT_EXTRA", attachment));
            }

            @Override
            public void onErrorRetry() {
                // A retry re-enters upload(), which asks the worker for the call again and
                // subscribes afresh.
                upload();
            }
        }));
        // Added to the group that onPause leaves alone, so only the Back handler clears it.
        cancelSubscriptions.add(call.cancelOnUnsubscribe());
    }

    @Override
    public void onPause() {
        super.onPause();
        subscriptions.clear();
    }

    @Override
    protected String provideScreenName() {
        return "/communication/upload";
    }
}
