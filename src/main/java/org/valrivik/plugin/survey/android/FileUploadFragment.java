/*
 * Runs one picture upload through the survey worker and shows its byte progress. onCreate reads
 * the request and installs a back interceptor, and onResume starts or restarts the upload. onPause
 * drops only the screen's listeners, so the call keeps running while the screen is hidden. Two
 * subscription sets are kept apart for that reason: one holds listeners, the other holds the
 * cancel handles, and only the back path clears the second.
 */
package org.valrivik.plugin.survey.android;

import android.app.Activity;
import android.content.Intent;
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
import org.valrivik.plugin.survey.android.io.UploadPictureCall;
import org.valrivik.plugin.survey.android.io.UploadPictureRequest;

import rx.subscriptions.CompositeSubscription;

/**
 * Uploads a picture (argument "FILE_UPLOAD") with its progress, and finishes with its uuid under
 * "IMAGE_UUID". Back cancels the upload.
 */
public class FileUploadFragment extends ValriVikFragment {

    /**
     * Holds the progress and data listeners. It is cleared on pause and before each new
     * subscription, so one call never feeds two sets of observers.
     */
    private final CompositeSubscription subscriptions = new CompositeSubscription();
    /**
     * Holds handles from cancelOnUnsubscribe; clearing this set stops the call itself, and only
     * the back interceptor does that.
     */
    private final CompositeSubscription cancelSubscriptions = new CompositeSubscription();
    private SurveyMainWorker worker;
    private UploadPictureRequest request;
    private ProgressBar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        request = (UploadPictureRequest) requireArguments().getSerializable("FILE_UPLOAD");
        worker = createOrGetWorker(this, SurveyMainWorker.class);
        safeCallOnParent(ValriVikActivity.class, activity -> {
            activity.setFinishOnTouchOutside(false);
            // Clears the cancel handles before the listeners so the call is stopped, then finishes
            // with RESULT_CANCELED; returning true marks back as handled.
            activity.setBackButtonInterceptor(() -> {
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
        ((TextView) view.findViewById(R.id.sdk_2_operation_name)).setText(org.valrivik.plugin.survey.R.string.survey_uploading_picture);
        progressBar = view.findViewById(R.id.sdk_2_operation_progress);
        // The cancel button goes through onBackPressed, so it takes the same interceptor path as
        // the back key.
        view.findViewById(R.id.sdk_2_operation_cancel).setOnClickListener(v -> safeCallOnParent(ValriVikActivity.class, ValriVikActivity::onBackPressed));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so coming back to the screen subscribes to the upload again.
        upload();
    }

    private void upload() {
        subscriptions.clear();
        ObservableRawCall<String> call = worker.methodCall(UploadPictureCall.class, request);
        subscriptions.add(call.subscribeToWorkingProgressChange(ObservableRawCall.getGlueFor(progressBar), TrackingProgressOption.TRACKING_UPLOAD));
        subscriptions.add(call.subscribeToData(new RequestObserver<String>() {
            @Override
            public void onEmit(String uuid) {
                sendResultAndFinish(Activity.RESULT_OK, new Intent().putExtra("IMAGE_UUID", uuid));
            }

            @Override
            public void onErrorRetry() {
                // A retry runs upload() again, which clears the old listeners and asks the worker
                // for the call anew.
                upload();
            }
        }));
        cancelSubscriptions.add(call.cancelOnUnsubscribe());
    }

    @Override
    public void onPause() {
        super.onPause();
        subscriptions.clear();
    }

    @Override
    protected String provideScreenName() {
        return "/survey/upload";
    }
}
