/*
 * Fetches the BLE credential config from the beacons service, connects to readerDevice over GATT,
 * writes the credential and waits for the reader's notification. Control passes from
 * startBleAuthentication through the call's onNext to connect, then through the GATT callbacks.
 * Every end path, success or failure, goes through finish. readerDevice must be set before a run
 * starts, since connect uses it.
 */
package org.valrivik.plugin.beacons.android;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.valrivik.platform.android.core.ValriVikWorker;
import org.valrivik.platform.android.io.ObservableThriftCall;
import org.valrivik.platform.android.utils.HashingUtils;
import org.valrivik.plugin.beacons.android.enums.FragmentState;
import org.valrivik.plugin.beacons.android.enums.ReaderPosition;
import org.valrivik.plugin.beacons.android.enums.WorkerState;
import org.valrivik.plugin.beacons.thrift.BeaconsServiceClient;
import org.valrivik.plugin.beacons.thrift.BeaconsStatusCode;
import org.valrivik.plugin.beacons.thrift.BleAuthConfigResponse;

import rx.Observer;
import rx.Subscription;
import rx.subjects.BehaviorSubject;

import timber.log.Timber;

/**
 * Authenticates the user at an Elatec BLE reader. The server gives the user's identifier and the
 * master key; the app writes "identifier:HMAC-SHA256(master key, identifier)" to the reader's
 * credential characteristic, and the reader answers "OK" or "NO" through a notification of it.
 * The authentication screen keeps its state here, so that it survives the screen.
 */
public class ElatecAuthenticationWorker extends ValriVikWorker {

    public static final UUID SERVICE_UUID = UUID.fromString("0000b81d-0000-1000-8000-00805f9b34fb");
    public static final UUID CREDENTIAL_UUID = UUID.fromString("0000b81e-0000-1000-8000-00805f9b34fb");

    public FragmentState fragmentState = FragmentState.LOOKING_FOR_READER;
    /**
     * Replays its latest value to new subscribers, so a screen that subscribes later still gets
     * the current position. It starts at FAR.
     */
    public final BehaviorSubject<ReaderPosition> readerPosition = BehaviorSubject.create(ReaderPosition.FAR);
    /**
     * Also replays its latest value, and it rests at IDLE between runs.
     */
    public final BehaviorSubject<WorkerState> workerState = BehaviorSubject.create(WorkerState.IDLE);
    /**
     * Reset to false at each start and set by finish.
     */
    public boolean authenticationSucceeded;
    public BluetoothDevice readerDevice;

    /**
     * Non-null only from connect until finish closes it.
     */
    private BluetoothGatt gatt;
    private Subscription configSubscription;

    /**
     * Runs one authentication with readerDevice; workerState goes to RUNNING, then FINISHED (with
     * authenticationSucceeded set) and IDLE.
     */
    public void startBleAuthentication() {
        authenticationSucceeded = false;
        workerState.onNext(WorkerState.RUNNING);
        // The two lambdas classify a response by statusCode, one against OK and one against
        // AUTHENTICATION_ERROR. The call itself sends no arguments.
        ObservableThriftCall<BleAuthConfigResponse> call = new ObservableThriftCall<>(getContext(),
                new BeaconsServiceClient.GetBleAuthConfigCall(getDummyCallback()), getThriftRequestInfo(),
                resp -> resp.statusCode != BeaconsStatusCode.OK, null);
        call.setCheckAuthError(resp -> resp.statusCode == BeaconsStatusCode.AUTHENTICATION_ERROR);
        configSubscription = call.subscribeToData(new Observer<BleAuthConfigResponse>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                Timber.w(e, "No BLE credentials");
                // Any error from the config call fails the run before any BLE connection is made.
                finish(false);
            }

            @Override
            public void onNext(BleAuthConfigResponse config) {
                connect(config);
            }
        });
    }

    @SuppressLint("MissingPermission")
    private void connect(BleAuthConfigResponse config) {
        // For example, identifier "u1" gives the UTF-8 bytes of "u1:" followed by the hmacSha256
        // result of key masterKey over "u1".
        byte[] credential = (config.userIdentifier + ":" + HashingUtils.hmacSha256(config.masterKey, config.userIdentifier))
                .getBytes(StandardCharsets.UTF_8);
        // autoConnect false asks for a direct connection now instead of waiting for the device to
        // come in range.
        gatt = readerDevice.connectGatt(getContext(), false, new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    // getService finds nothing until discovery has finished.
                    gatt.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED && workerState.getValue() == WorkerState.RUNNING) {
                    // Only a drop during a run fails it. After finish the state is IDLE, so a
                    // later disconnect can't report a second result.
                    finish(false);
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                BluetoothGattService service = gatt.getService(SERVICE_UUID);
                BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(CREDENTIAL_UUID);
                if (characteristic == null) {
                    finish(false);
                    return;
                }
                // Notification is enabled before the write so that the reader's answer reaches
                // onCharacteristicChanged.
                gatt.setCharacteristicNotification(characteristic, true);
                characteristic.setValue(credential);
                gatt.writeCharacteristic(characteristic);
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                // Only the exact text "OK" succeeds; "NO" or any other reply fails.
                finish("OK".equals(new String(characteristic.getValue(), StandardCharsets.UTF_8)));
            }
        });
    }

    @SuppressLint("MissingPermission")
    private void finish(boolean succeeded) {
        // Set before workerState changes, so anyone reacting to FINISHED reads this run's result.
        authenticationSucceeded = succeeded;
        if (gatt != null) {
            gatt.close();
            // Cleared so that a second finish doesn't close the connection again.
            gatt = null;
        }
        workerState.onNext(WorkerState.FINISHED);
        // Observers see FINISHED and then IDLE, and the subject keeps IDLE for the next run and
        // for later subscribers.
        workerState.onNext(WorkerState.IDLE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (configSubscription != null) {
            // Stops a config response that arrives after destruction from starting a connection.
            configSubscription.unsubscribe();
        }
    }
}
