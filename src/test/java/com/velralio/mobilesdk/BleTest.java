package com.velralio.mobilesdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BleTest {

    /** Advertising data of a peripheral: its complete local name and a TX power level of 0. */
    static ScanRecord advertisement(String name) {
        byte[] n = name.getBytes(StandardCharsets.US_ASCII);
        byte[] bytes = new byte[n.length + 5];
        bytes[0] = (byte) (n.length + 1);
        bytes[1] = 0x09;
        System.arraycopy(n, 0, bytes, 2, n.length);
        bytes[n.length + 2] = 2;
        bytes[n.length + 3] = 0x0a;
        return ScanRecord.parseFromBytes(bytes);
    }

    @Test
    public void scannerListsAdvertisingPeripherals() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice peripheral = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(peripheral).setName("MFP-C300");

        final AtomicReference<List<BLEDevice>> scanned = new AtomicReference<>();
        new BLEScanner(app).startScan(new BLEScanner.ScanHandler() {
            @Override
            public void error(BLEScannerErrorCode errorCode) {
                throw new AssertionError(errorCode);
            }

            @Override
            public void scanned(List<BLEDevice> bleDevices) {
                if (!bleDevices.isEmpty()) {
                    scanned.set(bleDevices);
                }
            }
        });
        // the SDK starts the scan on a thread of its own
        SdkHost.waitFor(() -> !shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty(), 5000);
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            for (int rssi : new int[]{-70, -66, -68}) {
                callback.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                        new ScanResult(peripheral, advertisement("MFP-C300"), rssi, System.nanoTime()));
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(1, scanned.get().size());
        assertEquals("MFP-C300", scanned.get().get(0).getName());
        assertEquals(-68, scanned.get().get(0).getRSSI());
    }
}
