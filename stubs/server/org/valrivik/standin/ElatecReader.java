/*
 * Stand-in for an Elatec BLE reader (a device): it advertises its service's short 16-bit UUID,
 * and answers the app's GATT connection through Robolectric's Bluetooth shadows. It accepts a credential
 * "identifier:HMAC-SHA256(master key, identifier)" made with the key it shares with the server.
 */
package org.valrivik.standin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import static org.robolectric.Shadows.shadowOf;

public class ElatecReader {

    private static final UUID SERVICE = UUID.fromString("0000b81d-0000-1000-8000-00805f9b34fb");
    private static final UUID CREDENTIAL = UUID.fromString("0000b81e-0000-1000-8000-00805f9b34fb");

    private final BluetoothDevice device;
    private final String masterKey;

    public ElatecReader(BluetoothDevice device, String masterKey) {
        this.device = device;
        this.masterKey = masterKey;
    }

    /** Advertises the reader to the phone's running scans that look for it, at this signal strength. */
    public void advertise(BluetoothLeScanner scanner, int rssi) throws Exception {
        ByteBuffer record = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
        record.put((byte) 3).put((byte) 0x03).putShort((short) (SERVICE.getMostSignificantBits() >>> 32));
        ScanRecord scanRecord = (ScanRecord) ScanRecord.class.getMethod("parseFromBytes", byte[].class).invoke(null, (Object) record.array());
        ScanResult result = new ScanResult(device, scanRecord, rssi, System.nanoTime());
        for (ShadowBluetoothLeScanner.ScanParams scan : shadowOf(scanner).getActiveScans()) {
            if (scan.scanFilters().stream().anyMatch(filter -> filter.matches(result))) {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    /** Answers the app's latest connection to the reader, up to its verdict on the credential. */
    public void answer() throws Exception {
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(shadowOf(device).getBluetoothGatts().size() - 1);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(CREDENTIAL,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(characteristic);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).notifyConnection(device.getAddress());
        byte[] written = shadowOf(gatt).getLatestWrittenBytes();
        String[] credential = new String(written, StandardCharsets.UTF_8).split(":", 2);
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(masterKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder expected = new StringBuilder();
        for (byte b : mac.doFinal(credential[0].getBytes(StandardCharsets.UTF_8))) {
            expected.append(String.format("%02x", b));
        }
        characteristic.setValue((credential.length == 2 && expected.toString().equals(credential[1]) ? "OK" : "NO")
                .getBytes(StandardCharsets.UTF_8));
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
    }
}
