/*
 * Sends a form submission through the survey worker while showing a busy state. The request
 * arrives as Thrift bytes and is decoded once in onCreate. onResume subscribes, and onPause drops
 * only the listeners, so the call keeps running. On success it first broadcasts locally, then
 * returns the serialized response; back or the cancel button clears the cancel handles and ends
 * with RESULT_CANCELED.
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

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.valrivik.platform.android.R;
import org.valrivik.platform.android.core.ValriVikActivity;
import org.valrivik.platform.android.core.ValriVikFragment;
import org.valrivik.platform.android.io.ObservableThriftCall;
import org.valrivik.platform.android.io.ThriftySerializer;
import org.valrivik.plugin.survey.thrift.SurveyServiceClient;
import org.valrivik.plugin.survey.thrift.SurveySubmissionRequest;
import org.valrivik.plugin.survey.thrift.SurveySubmissionResponse;

import rx.subscriptions.CompositeSubscription;

/**
 * Submits a form's answers (argument "SUBMISSION_REQUEST") while showing progress, then tells the
 * other survey screens, and finishes with the reply under "SUBMISSION_RESPONSE". Back cancels.
 */
public class SubmitCallFragment extends ValriVikFragment {

    /**
     * Shared codec for the request argument; whoever starts this fragment must encode
     * "SUBMISSION_REQUEST" with it so that fromByteArray can read it back.
     */
    public static final ThriftySerializer<SurveySubmissionRequest> SUBMISSION_REQUEST_SERIALIZER =
            new ThriftySerializer<>(SurveySubmissionRequest.ADAPTER);
    /**
     * Callers decode the "SUBMISSION_RESPONSE" result bytes with this same codec.
     */
    public static final ThriftySerializer<SurveySubmissionResponse> SUBMISSION_RESPONSE_SERIALIZER =
            new ThriftySerializer<>(SurveySubmissionResponse.ADAPTER);

    private final CompositeSubscription subscriptions = new CompositeSubscription();
    /**
     * Holds the call's cancel handles; only the back interceptor clears it, so pausing does not
     * abort a submission.
     */
    private final CompositeSubscription cancelSubscriptions = new CompositeSubscription();
    private SurveyMainWorker worker;
    private SurveySubmissionRequest request;
    private ProgressBar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        request = SUBMISSION_REQUEST_SERIALIZER.fromByteArray(requireArguments().getByteArray("SUBMISSION_REQUEST"));
        worker = createOrGetWorker(this, SurveyMainWorker.class);
        safeCallOnParent(ValriVikActivity.class, activity -> {
            activity.setFinishOnTouchOutside(false);
            // Stops the call by clearing the cancel handles first, then the listeners, and reports
            // RESULT_CANCELED; returning true means back was consumed.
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
        ((TextView) view.findViewById(R.id.sdk_2_operation_name)).setText(R.string.sdk_one_moment_please);
        progressBar = view.findViewById(R.id.sdk_2_operation_progress);
        view.findViewById(R.id.sdk_2_operation_cancel).setOnClickListener(v -> safeCallOnParent(ValriVikActivity.class, ValriVikActivity::onBackPressed));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        submit();
    }

    private void submit() {
        subscriptions.clear();
        ObservableThriftCall<SurveySubmissionResponse> call = worker.methodCall(SurveyServiceClient.SubmitFormCall.class, request);
        // Links the working or idle state to the progress bar, not byte counts.
        subscriptions.add(call.subscribeToWorkingStateChange(ObservableThriftCall.getGlueFor(progressBar)));
        subscriptions.add(call.subscribeToData(new RequestObserver<SurveySubmissionResponse>() {
            @Override
            public void onEmit(SurveySubmissionResponse response) {
                // The broadcast goes out before the result and carries the VIEWUID_KEY value
                // copied from this fragment's own arguments.
                LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(
                        new Intent("org.valrivik.plugin.survey.BROADCAST_SUBMISSION")
                                .putExtra(SurveyMainFragment.VIEWUID_KEY, requireArguments().getString(SurveyMainFragment.VIEWUID_KEY)));
                sendResultAndFinish(Activity.RESULT_OK, new Intent().putExtra("SUBMISSION_RESPONSE",
                        SUBMISSION_RESPONSE_SERIALIZER.toByteArray(response)));
            }

            @Override
            public void onErrorRetry() {
                // Drops the call's cached result before submit() asks the worker for the call
                // again.
                call.invalidateCache();
                submit();
            }
        }));
        cancelSubscriptions.add(call.cancelOnUnsubscribe());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only the listeners are dropped here; the cancel handles stay, so the submission goes on
        // while the screen is paused.
        subscriptions.clear();
    }

    @Override
    protected String provideScreenName() {
        return "/survey/submit";
    }
}
