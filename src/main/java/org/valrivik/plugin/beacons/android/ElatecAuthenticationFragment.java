/*
 * Walks the user through BLE authentication with a reader. It first checks for BLE hardware,
 * location permission and Bluetooth, then scans for devices that advertise the worker's service
 * UUID. A scan callback turns signal strength into a CLOSE or FAR reader position on the worker. A
 * small when-engine runs actions on the main thread once the worker's position or state subject
 * matches a predicate. Each action moves worker.fragmentState forward and calls updateDisplay
 * again, which cycles through looking, authenticating and succeeded or failed. onResume starts the
 * flow, and onPause stops scanning and drops every pending wait.
 */
package org.valrivik.plugin.beacons.android;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.util.Predicate;

import com.google.android.material.button.MaterialButton;

import java.util.Collections;
import java.util.Deque;
import java.util.LinkedList;
import java.util.concurrent.TimeUnit;

import org.valrivik.platform.android.core.GlobalContext;
import org.valrivik.platform.android.core.ValriVikActivity;
import org.valrivik.platform.android.core.ValriVikFragment;
import org.valrivik.plugin.beacons.R;
import org.valrivik.plugin.beacons.android.enums.FragmentState;
import org.valrivik.plugin.beacons.android.enums.ReaderPosition;
import org.valrivik.plugin.beacons.android.enums.WorkerState;

import rx.android.schedulers.AndroidSchedulers;
import rx.subjects.BehaviorSubject;
import rx.subscriptions.CompositeSubscription;

/**
 * Shows the status of BLE authentication with a Elatec reader.
 */
public class ElatecAuthenticationFragment extends ValriVikFragment {
    /**
     * Holds the flow state that the callbacks below read and change: fragmentState,
     * readerPosition, workerState, readerDevice and authenticationSucceeded.
     */
    private ElatecAuthenticationWorker worker;

    private TextView title;
    private TextView subtitle;
    private ProgressBar progressBar;
    private ImageView imageView;
    private MaterialButton button;

    private GlobalContext globalContext;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeScanner bluetoothLeScanner;
    private PackageManager packageManager;

    /**
     * Non-null only while a scan is running. startScanning and stopScanning use it as the "scan
     * active" flag under the fragment's monitor.
     */
    @Nullable
    private TimeAwareScanCallback scanCallback;

    /**
     * Created once and reused across resumes. shutdown in onPause only empties its deque, so later
     * calls to when still work.
     */
    private WhenEngine whenEngine;

    @Override
    protected String provideScreenName() {
        return "/beacons/authenticate";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        worker = ValriVikFragment.createOrGetWorker(this, ElatecAuthenticationWorker.class);
        // The cast requires the application object to be a GlobalContext, or this throws
        // ClassCastException.
        globalContext = (GlobalContext) getContext().getApplicationContext();

        BluetoothManager bluetoothManager = (BluetoothManager) globalContext.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        packageManager = globalContext.getPackageManager();

        whenEngine = new WhenEngine();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        // Sets the action bar title only through the parent activity, via safeCallOnParent.
        this.safeCallOnParent(ValriVikActivity.class, parent -> parent.getSupportActionBar().setTitle(this.getString(R.string.beacons_ble_authentication_title)));
        View view = inflater.inflate(R.layout.beacons_ble_authentication, container, false);

        title = view.findViewById(R.id.beacons_ble_title);
        subtitle = view.findViewById(R.id.beacons_ble_subtitle);
        progressBar = view.findViewById(R.id.beacons_ble_progress);
        imageView = view.findViewById(R.id.beacons_ble_imageview);
        button = view.findViewById(R.id.beacons_ble_mainButtonBle);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-checks the prerequisites on every resume, because the user may have granted location
        // or turned Bluetooth on while paused. It also re-registers the waits that onPause
        // cleared.
        updateDisplay();
    }

    @SuppressWarnings("MissingPermission")
    @Override
    public void onPause() {
        super.onPause();
        // Stops the scan and its 6-second FAR timer first. Then it clears every pending wait, so
        // no action fires while paused. Without the clear, each resume would add a duplicate wait,
        // and each duplicate would call startBleAuthentication again.
        stopScanning();
        whenEngine.shutdown();
    }

    /**
     * Checks for required permissions, and offers to request them if necessary.
     * If BLE and location permissions are granted, continues BLE authentication. Otherwise shows what is missing.
     */
    @SuppressWarnings("MissingPermission")
    private void updateDisplay() {
        // Each branch is tried in order, and only the last one scans. A device without BLE just
        // gets an error snackbar and no button.
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            // No bluetooth hardware present, BLE authentication is not possible
            showLegitimateErrorSnackBar(getString(R.string.sdk_error_no_ble));
        } else if (ContextCompat.checkSelfPermission(globalContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Request location permissions, we need them to find devices nearby
            showTextWithButton(
                    R.string.beacons_ble_location_required_title,
                    R.string.beacons_ble_location_request_text,
                    R.string.beacons_ble_location_request_button_text,
                    v -> {
                        final String permission = android.Manifest.permission.ACCESS_FINE_LOCATION;
                        safeCallOnParent(ValriVikActivity.class, a -> a.requestPermissions(new String[]{permission}, "LOCATION_ACCESS_REQUEST"));
                    }
            );
        } else if (!bluetoothAdapter.isEnabled()) {
            // Ask for bluetooth to be turned on, we need it to interact with BLE devices
            showTextWithButton(
                    R.string.beacons_ble_location_bluetooth_required_title,
                    R.string.beacons_ble_bluetooth_on_request_text,
                    R.string.beacons_ble_bluetooth_on_request_button_text,
                    v -> safeCallOnParent(ValriVikActivity.class, a -> {
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        a.startActivityForResult(enableBtIntent, "ENABLE_BLUETOOTH_REQUEST");
                    })
            );
        } else {
            // Everything is ready, authentication can begin
            startScanning();
            // Change the display based on the current state
            if (worker.fragmentState == FragmentState.LOOKING_FOR_READER) {
                // A title colour of 0 leaves the title uncoloured (see fillTexts).
                showLoadingWithText(
                        R.string.beasons_ble_authentication_looking_for_reader,
                        R.string.beacons_ble_authentication_get_closer,
                        0);
                // Wait to be close to the reader
                whenEngine.when(worker.readerPosition, p -> p == ReaderPosition.CLOSE, () ->
                        whenEngine.when(worker.workerState, s -> s == WorkerState.IDLE, () -> {
                            // Runs only after both nested waits fire: the reader becomes CLOSE,
                            // then the worker is IDLE, so a run still in progress is not
                            // restarted. The recursive updateDisplay call registers the wait for
                            // the AUTHENTICATING state.
                            worker.startBleAuthentication();
                            worker.fragmentState = FragmentState.AUTHENTICATING;
                            updateDisplay();
                        }));
            } else if (worker.fragmentState == FragmentState.AUTHENTICATING) {
                showLoadingWithText(
                        R.string.beacons_ble_authentication_authenticating,
                        R.string.beacons_ble_authentication_stay_close,
                        Color.GREEN);
                // Wait for the authentication to finish
                whenEngine.when(worker.workerState, s -> s == WorkerState.FINISHED || s == WorkerState.IDLE, () -> {
                    // IDLE counts as "done" as well as FINISHED. Which way the flow goes depends
                    // only on authenticationSucceeded.
                    trackEvent(worker.authenticationSucceeded ? "AuthenticationSucceeded" : "AuthenticationFailed", null);
                    worker.fragmentState = worker.authenticationSucceeded
                            ? FragmentState.AUTHENTICATION_SUCCEEDED
                            : FragmentState.AUTHENTICATION_FAILED;
                    updateDisplay();
                });
            } else if (worker.fragmentState == FragmentState.AUTHENTICATION_SUCCEEDED) {
                showTextWithImage(
                        R.string.beacons_ble_authentication_authenticated,
                        R.string.beacons_ble_authentication_get_far,
                        Color.GREEN,
                        R.drawable.sdk_check_circle);
                // Wait to be far from the reader
                whenEngine.when(worker.readerPosition, p -> p == ReaderPosition.FAR, () -> {
                    // Moving away resets to LOOKING_FOR_READER, so the user can authenticate again
                    // by getting close once more.
                    worker.fragmentState = FragmentState.LOOKING_FOR_READER;
                    updateDisplay();
                });
            } else if (worker.fragmentState == FragmentState.AUTHENTICATION_FAILED) {
                // This branch registers no wait, so nothing in this class moves the flow on from
                // the failed state.
                showTextWithImage(
                        R.string.beacons_ble_authentication_failed,
                        R.string.beacons_ble_authentication_wrong_reader,
                        Color.RED,
                        R.drawable.sdk_error);
            }
        }
    }

    @SuppressWarnings("MissingPermission")
    private void startScanning() {
        // Locks on the fragment so that the check-then-set of scanCallback cannot interleave with
        // stopScanning.
        synchronized (this) {
            // updateDisplay calls this on every pass, and this check starts at most one scan until
            // stopScanning runs.
            if (scanCallback == null) {
                // Fetches the scanner again on each start. stopScanning later uses this same
                // instance.
                bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
                scanCallback = new TimeAwareScanCallback();
                // Looking for devices with specific BLE service
                ScanFilter filter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(ElatecAuthenticationWorker.SERVICE_UUID)).build();
                // Balanced scan mode
                ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED).build();
                bluetoothLeScanner.startScan(Collections.singletonList(filter), settings, scanCallback);
            }
        }
    }

    @SuppressWarnings("MissingPermission")
    private void stopScanning() {
        synchronized (this) {
            if (scanCallback != null) {
                // Stops the platform scan, cancels the debounce timer so no late FAR is pushed,
                // then nulls the flag so the next startScanning begins a new scan.
                bluetoothLeScanner.stopScan(scanCallback);
                scanCallback.shutdown();
                scanCallback = null;
            }
        }
    }

    /**
     * On each BLE scan result event, updates worker.readerPosition based on the new device's distance.
     * If the scan result is not received for 6 seconds, resets worker.readerPosition to FAR.
     */
    private class TimeAwareScanCallback extends ScanCallback {

        /**
         * Seeded with 1 so the debounce timer starts as soon as it is subscribed. Even if no
         * packet ever arrives, readerPosition becomes FAR 6 s after the scan starts. The emitted
         * value itself is never read.
         */
        private final BehaviorSubject<Integer> lastPacketIndicator = BehaviorSubject.create(1);
        private final CompositeSubscription subscription = new CompositeSubscription();

        public TimeAwareScanCallback() {
            // Each onNext restarts the 6-second window, so FAR is pushed only after 6 s without a
            // valid packet. This push comes from the debounce scheduler's thread, and the
            // when-engine moves delivery to the main thread.
            subscription.add(lastPacketIndicator
                    .debounce(6, TimeUnit.SECONDS)
                    .subscribe(i -> worker.readerPosition.onNext(ReaderPosition.FAR)));
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Compute distance from a beacon, update reader position status
            int rssi = result.getRssi();
            // Readings outside -99..-1 are ignored entirely. They neither reset the 6 s timer nor
            // change the position or device.
            if (rssi < 0 && rssi > -100) {
                // Valid rssi
                lastPacketIndicator.onNext(1); // Indicates that we received a packet
                // Overwritten on every valid packet, so it holds the device from the latest
                // matching packet.
                worker.readerDevice = result.getDevice();
                // Hysteresis between -55 and -45 stops the position from flickering. For example,
                // at FAR, -50 stays FAR and -45 becomes CLOSE; at CLOSE, -50 stays CLOSE and -56
                // becomes FAR.
                if (worker.readerPosition.getValue() == ReaderPosition.FAR
                        && rssi >= -45) {
                    worker.readerPosition.onNext(ReaderPosition.CLOSE);
                } else if (worker.readerPosition.getValue() == ReaderPosition.CLOSE
                        && rssi < -55) {
                    worker.readerPosition.onNext(ReaderPosition.FAR);
                }
            }
        }

        public void shutdown() {
            // Unsubscribes the debounce chain, which also cancels a pending FAR timer.
            subscription.clear();
        }
    }

    /**
     * Helper class that allows to register actions to be executed when the state satisfies some predicate.
     * Once an action has been run, it is unregistered.
     */
    private static class WhenEngine {
        /**
         * Keeps every subscription registered since the last shutdown. Ones that already fired are
         * cleared but stay in the deque until shutdown.
         */
        private final Deque<CompositeSubscription> allSubscriptions = new LinkedList<>();

        public <T> void when(BehaviorSubject<T> stateObservable, Predicate<T> predicate, Runnable action) {
            // Created before subscribing so that the subscriber lambda can clear its own
            // registration. Because a BehaviorSubject replays its current value, a state that
            // already matches runs the action without a further change.
            CompositeSubscription subscription = new CompositeSubscription();
            allSubscriptions.addLast(subscription);
            subscription.add(stateObservable.asObservable().observeOn(AndroidSchedulers.mainThread()).subscribe(s -> {
                if (predicate.test(s)) {
                    // Clears before running the action, so the action fires at most once. An
                    // updateDisplay inside the action that registers new waits on the same subject
                    // cannot re-trigger this one.
                    subscription.clear();
                    action.run();
                }
            }));
        }

        public void shutdown() {
            // Polls until the deque is empty and clears each entry, leaving the engine empty and
            // reusable.
            for (CompositeSubscription subscription = allSubscriptions.pollFirst();
                 subscription != null;
                 subscription = allSubscriptions.pollFirst()) {
                subscription.clear();
            }
        }
    }

    private void fillTexts(int titleResID, int subtitleResID, int titleColor) {
        SpannableString spannableTitle = new SpannableString(getString(titleResID));
        // 0 means "no colour" here. showTextWithButton passes 0, so alert titles keep the
        // TextView's own colour.
        if (titleColor != 0) {
            // The span covers the whole title, from 0 to its length.
            spannableTitle.setSpan(new ForegroundColorSpan(titleColor), 0, spannableTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        title.setText(spannableTitle);
        subtitle.setText(subtitleResID);
    }

    private void showLoadingWithText(int titleResID, int subtitleResID, int titleColor) {
        fillTexts(titleResID, subtitleResID, titleColor);
        progressBar.setVisibility(View.VISIBLE);
        imageView.setVisibility(View.GONE);
        button.setVisibility(View.GONE);
    }

    private void showTextWithImage(int titleResID, int subtitleResID, int titleColor, int imageResID) {
        fillTexts(titleResID, subtitleResID, titleColor);
        progressBar.setVisibility(View.GONE);
        imageView.setVisibility(View.VISIBLE);
        imageView.setImageResource(imageResID);
        button.setVisibility(View.GONE);
    }

    private void showTextWithButton(int titleResID, int subtitleResID, int buttonTextResID, View.OnClickListener buttonOnClickListener) {
        // Sets up the image layout with the alert drawable, then shows the button. This order
        // matters because showTextWithImage hides the button.
        showTextWithImage(titleResID, subtitleResID, 0, R.drawable.sdk_alert);
        button.setVisibility(View.VISIBLE);
        button.setText(buttonTextResID);
        button.setOnClickListener(buttonOnClickListener);
    }
}
