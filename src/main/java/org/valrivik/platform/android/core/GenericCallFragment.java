/*
 * Runs one server call chosen by class names in the arguments and shows progress until it ends.
 * onCreate resolves the worker by reflection and installs the back handler; onResume builds the
 * call, subscribes to its progress and data, and registers its cancellation. Two subscription sets
 * keep pausing apart from cancelling: pausing only drops the listeners, while back or the cancel
 * button also cancels the call. The observer routes every outcome through sendResultAndFinish.
 */
package org.valrivik.platform.android.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.microsoft.thrifty.service.MethodCall;

import org.valrivik.platform.android.R;
import org.valrivik.platform.android.errors.LegitimateError;
import org.valrivik.platform.android.io.GenericObservableThriftCall;
import org.valrivik.platform.android.io.ObservableThriftCall;

import rx.subscriptions.CompositeSubscription;

import timber.log.Timber;

/**
 * Fragment that displays a progress indicator while a single call is being made.
 *
 * <p>The worker class, the call class and the request object are read from the
 * arguments. When the call completes, the parent finishes with the response
 * object under {@link #EXTRA_RESPONSE_OBJECT_KEY}, or with the error under
 * {@link #EXTRA_RESPONSE_EXCEPTION_KEY}. Cancelling finishes with no data.
 *
 * <p>Other optional parameters are provided through bundle; you can create
 * a bundle using the {@link #buildArgs(String, Boolean)} method.
 */
public class GenericCallFragment extends ValriVikFragment {

    /**
     * Argument keys read in onCreate; the worker, call and request entries have no defaults.
     */
    public static final String ARG_WORKER_CLASS_KEY = "WORKER_CLASS";
    public static final String ARG_CALL_CLASS_KEY = "CALL_CLASS";
    public static final String ARG_REQUEST_OBJECT_KEY = "REQUEST_OBJECT";
    public static final String ARG_DISPLAYED_MESSAGE_KEY = "DISPLAYED_MESSAGE";
    public static final String ARG_PREVENT_CANCEL_KEY = "PREVENT_CANCEL";
    /**
     * Result keys: a response or an error is put in the result intent, never both.
     */
    public static final String EXTRA_RESPONSE_OBJECT_KEY = "RESPONSE_OBJECT";
    public static final String EXTRA_RESPONSE_EXCEPTION_KEY = "RESPONSE_EXCEPTION";

    private ValriVikWorker worker = null;
    private ProgressBar progressBar = null;
    /**
     * Data and progress listeners, cleared on pause and before each resubscribe.
     */
    private CompositeSubscription subscriptions = new CompositeSubscription();
    /**
     * Holds the call's cancellation, cleared only from the back handler.
     */
    private CompositeSubscription cancelSubscriptions = new CompositeSubscription();
    private String callClass;
    private Object request;
    private String pleaseWaitText;
    private boolean preventCancel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        String workerClassName = args.getString(ARG_WORKER_CLASS_KEY);
        callClass = args.getString(ARG_CALL_CLASS_KEY);
        request = args.getParcelable(ARG_REQUEST_OBJECT_KEY);
        // Falls back to the SDK's one-moment-please text when no message is given.
        pleaseWaitText = args.getString(ARG_DISPLAYED_MESSAGE_KEY, getString(R.string.sdk_one_moment_please));
        preventCancel = args.getBoolean(ARG_PREVENT_CANCEL_KEY, false);
        try {
            //noinspection unchecked
            worker = createOrGetWorker(this, Class.forName(workerClassName));
        } catch (ClassNotFoundException e) {
            // A bad worker class name fails during onCreate, before any view is created.
            throw new IllegalArgumentException("Could not find worker class");
        }
        safeCallOnParent(ValriVikActivity.class, (parent) -> {
            parent.setFinishOnTouchOutside(false);
            // The handler returns true in both branches, so back never reaches the default
            // handling; with preventCancel set it does nothing.
            parent.setBackButtonInterceptor(() -> {
                if (preventCancel) {
                    return true;
                }
                // Cancelling first stops the call; clearing the data listeners then keeps a late
                // result from finishing again after the cancel.
                cancelSubscriptions.clear();
                subscriptions.clear();
                sendResultAndFinish(Activity.RESULT_CANCELED, new Intent());
                return true;
            });
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.sdk_2_operation_in_progress, container, false);
        TextView operationName = rootView.findViewById(R.id.sdk_2_operation_name);
        View cancelButton = rootView.findViewById(R.id.sdk_2_operation_cancel);
        progressBar = rootView.findViewById(R.id.sdk_2_operation_progress);
        operationName.setText(pleaseWaitText);
        // INVISIBLE rather than GONE keeps the button's space in the layout.
        cancelButton.setVisibility(preventCancel ? View.INVISIBLE : View.VISIBLE);
        // The button goes through onBackPressed so it shares the back handler and its
        // preventCancel check.
        cancelButton.setOnClickListener((v) -> safeCallOnParent(ValriVikActivity.class, ValriVikActivity::onBackPressed));
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only listeners are dropped; cancelSubscriptions is kept, so a pause does not cancel the
        // call.
        subscriptions.clear();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateDisplay();
    }

    private void updateDisplay() {
        // Clearing first avoids duplicate listeners when onResume runs more than once.
        subscriptions.clear();
        GenericObservableThriftCall call = null;
        try {
            //noinspection unchecked
            call = worker.methodCall((Class<? extends MethodCall>) Class.forName(callClass), request);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("Could not find call class");
        }
        RequestObserver observer = new RequestObserver() {
            @Override
            public void onCacheRefreshError() {
                // Both cache callbacks throw, since this screen accepts only a direct response or
                // error.
                throw new RuntimeException("Generic Call must not use cache");
            }

            @Override
            public void onFromCacheBecauseError() {
                throw new RuntimeException("Generic Call must not use cache");
            }

            @Override
            public void onLegitimateError(LegitimateError error) {
                // Errors also finish with RESULT_OK; callers tell success from failure by which
                // extra is present.
                sendResultAndFinish(Activity.RESULT_OK, new Intent().putExtra(EXTRA_RESPONSE_EXCEPTION_KEY, error));
            }

            @Override
            public void onGenericError(Throwable cause) {
                Timber.w(cause, "Generic call failed " + worker.getClass().getSimpleName() + " " + callClass);
                sendResultAndFinish(Activity.RESULT_OK, new Intent().putExtra(EXTRA_RESPONSE_EXCEPTION_KEY, cause));
            }

            @SuppressWarnings("unchecked")
            @Override
            public void onEmit(Object data) {
                Timber.v("resp: %s", data);
                // The response must be Parcelable to be put in the intent; any other type fails
                // the cast.
                sendResultAndFinish(Activity.RESULT_OK, new Intent().putExtra(EXTRA_RESPONSE_OBJECT_KEY, (Parcelable) data));
            }
        };
        // Subscribe to the call's working state.
        // When the state changes, ObservableThriftCall.getGlueFor(progressBar) will take
        // care of displaying the progress bar when necessary.
        subscriptions.add(call.subscribeToWorkingStateChange(ObservableThriftCall.getGlueFor(progressBar)));
        // Subscribe to the call's data; the observer finishes with the result.
        subscriptions.add(call.subscribeToData(observer));
        // The call is cancelled when cancelSubscriptions is cleared (on back press).
        cancelSubscriptions.add(call.cancelOnUnsubscribe());
    }

    /**
     * Builds only the optional entries; the caller must add the worker, call and request entries,
     * which onCreate requires. A null parameter is left out so its default applies: the one-moment
     * text, or cancellation allowed.
     */
    public static Bundle buildArgs(String displayedMessage, Boolean preventCancel) {
        Bundle bundle = new Bundle();
        if (displayedMessage != null) {
            bundle.putString(ARG_DISPLAYED_MESSAGE_KEY, displayedMessage);
        }
        if (preventCancel != null) {
            bundle.putBoolean(ARG_PREVENT_CANCEL_KEY, preventCancel);
        }
        return bundle;
    }

}
