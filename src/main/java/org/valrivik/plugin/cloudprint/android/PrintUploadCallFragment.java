/*
 * Runs one file upload to the print service and reports the outcome through the host activity's
 * result: RESULT_OK with the document id, or RESULT_CANCELED with an action string naming the
 * reason. onCreate reads the UploadFileRequest argument and gets the PrintWorker.
 * onActivityCreated requests storage read permission when the request is a file: URI and that
 * permission is not yet granted. The upload is started by updateDisplay, called from onResume or
 * from the permission callback once permission is granted. Progress and data subscriptions are
 * cleared on pause and before each restart; cancel links are kept in a separate set that only back
 * clears.
 */
package org.valrivik.plugin.cloudprint.android;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import org.valrivik.platform.android.core.ValriVikActivity;
import org.valrivik.platform.android.core.ValriVikFragment;
import org.valrivik.platform.android.io.ObservableRawCall;
import org.valrivik.platform.android.utils.TrackingProgressOption;
import org.valrivik.plugin.cloudprint.R;
import org.valrivik.plugin.cloudprint.android.io.UploadFileCall;
import org.valrivik.plugin.cloudprint.android.io.UploadFileRequest;
import org.valrivik.plugin.cloudprint.android.io.UploadFileResponse;

import rx.subscriptions.CompositeSubscription;

import timber.log.Timber;

public class PrintUploadCallFragment extends ValriVikFragment {

    // A key used to store the print file upload request in the Bundle.
    // Compulsory parameter to instantiate the Fragment.
    public static final String ARG_FILE_UPLOAD_KEY = "FILE_UPLOAD";

    /**
     * Request key used both to register the permission handler and to request the permission, so
     * the two calls must use the same value.
     */
    private static final String PERMISSION_REQUESTID_KEY = "PERMISSION_REQUESTID";

    /**
     * Result extra that carries the document id from UploadFileResponse when the upload succeeds.
     */
    public static final String EXTRA_DOCUMENT_ID_KEY = "DOCUMENT_ID";

    private UploadFileRequest uploadFileRequest;

    private PrintWorker worker = null;

    private ProgressBar progressBar = null;

    /**
     * Holds the current upload's progress and data subscriptions. It is cleared in onPause and at
     * the start of updateDisplay, so a resumed or retried upload has only one set of observers.
     */
    private CompositeSubscription subscriptions = new CompositeSubscription();
    /**
     * Holds the links returned by call.cancelOnUnsubscribe(). Only the back interceptor clears it,
     * so pausing detaches the observers without clearing these links.
     */
    private CompositeSubscription cancelSubscriptions = new CompositeSubscription();

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Get uploadFileRequest
        uploadFileRequest = (UploadFileRequest) getArguments().getSerializable(ARG_FILE_UPLOAD_KEY);
        // The worker must exist before onResume calls updateDisplay, which reads it.
        worker = createOrGetWorker(this, PrintWorker.class);

        safeCallOnParent(ValriVikActivity.class, activity -> {
            // A touch outside the activity does not finish it, so an upload in progress is not
            // dropped by a stray tap.
            activity.setFinishOnTouchOutside(false);
            activity.setBackButtonInterceptor(() -> {
                trackEvent("Cancel", null);

                // Unlike onPause, back clears the cancel links too, then ends with RESULT_CANCELED
                // and a cancel action; the interceptor returns true.
                cancelSubscriptions.clear();
                subscriptions.clear();

                activity.setResult(Activity.RESULT_CANCELED, new Intent("cloudprint.file.upload.canceled"));
                activity.finish();
                return true;
            });
        });
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        safeCallOnParent(ValriVikActivity.class, activity -> {
            activity.setupPermissionHandler(PERMISSION_REQUESTID_KEY, (permissions, grantResults) -> {
                // An empty grantResults array counts as a denial and finishes with
                // RESULT_CANCELED, the same as a refused permission.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    updateDisplay();
                } else {
                    activity.setResult(Activity.RESULT_CANCELED, new Intent("cloudprint.permission.grant.canceled"));
                    activity.finish();
                }
            });
        });

        // savedInstanceState is null only on first creation, so the permission is not requested
        // again when the fragment is recreated.
        if (savedInstanceState == null && needToAskUser()) {
            safeCallOnParent(ValriVikActivity.class, activity -> {
                activity.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_REQUESTID_KEY);
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.sdk_2_operation_in_progress, container, false);
        TextView operationNameTextView = v.findViewById(R.id.sdk_2_operation_name);
        progressBar = v.findViewById(R.id.sdk_2_operation_progress);
        operationNameTextView.setText(R.string.cloudprint_uploading_document);
        v.findViewById(R.id.sdk_2_operation_cancel).setOnClickListener(button -> goBack());
        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        subscriptions.clear();
    }

    /**
     * Permission is needed only for file: URIs; a URI with any other scheme, or an already granted
     * READ_EXTERNAL_STORAGE, makes this return false.
     */
    private boolean needToAskUser() {
        return "file"
                .equals(uploadFileRequest.getUri().getScheme())
                && ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onResume() {
        super.onResume();
        // While permission is still pending, the upload is not started here; the permission
        // handler calls updateDisplay once permission is granted.
        if (!needToAskUser()) {
            updateDisplay();
        }
    }

    private void updateDisplay() {
        // Cancel response operations subscriptions.
        subscriptions.clear();
        // Each run gets the call from the worker's UploadFileCall binding, using the same
        // uploadFileRequest every time.
        ObservableRawCall<UploadFileResponse> call =
                worker.methodCall(UploadFileCall.class, uploadFileRequest);
        RequestObserver<UploadFileResponse> observer = new RequestObserver<UploadFileResponse>() {

            @Override
            public void onEmit(UploadFileResponse response) {
                Timber.v("resp: " + response);

                safeCallOnParent(ValriVikActivity.class, activity -> {
                    Intent data = new Intent();
                    // The document id from the response is returned to the caller through
                    // EXTRA_DOCUMENT_ID_KEY before the activity finishes.
                    data.putExtra(EXTRA_DOCUMENT_ID_KEY, response.getDocumentId());
                    activity.setResult(Activity.RESULT_OK, data);
                    activity.finish();
                });
            }
            @Override
            public void onErrorRetry() {
                // A retry runs updateDisplay again, which first clears the old subscriptions and
                // then subscribes once more.
                updateDisplay();
            }
        };

        // Upload progress is routed to progressBar, which onCreateView assigns, so this method
        // must not run before the view exists.
        subscriptions.add(call.subscribeToWorkingProgressChange(ObservableRawCall.getGlueFor(
                progressBar), TrackingProgressOption.TRACKING_UPLOAD));
        subscriptions.add(call.subscribeToData(observer));

        // Each run adds one more cancel link, and these links stay in the set until back clears
        // it.
        cancelSubscriptions.add(call.cancelOnUnsubscribe());
    }



    @Override
    protected String provideScreenName() {
        return "/cloudprint/status";
    }


}
