/*
 * Drives the SDK's Bluetooth LE scanner, reader and authentication against Robolectric's shadow
 * adapter, whose scan callbacks the tests feed with made-up advertisements. Each test turns on LE
 * support and enables the adapter. It then waits for the SDK to register a scan callback from its
 * own thread, pushes three results into each callback, and waits on an AtomicReference that the
 * SDK's handler fills. The reader and authentication tests also build a GATT service that
 * ScanPayloads serves as the peripheral, so the phone's reads and writes land on characteristics
 * the test inspects afterwards. The reader test then plays the device's side of the HTTP callback
 * over a real socket.
 */
package com.velralio.mobilesdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.velralio.encryptutil.EncryptNative;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BleTest {

    /** Advertising data of a peripheral: its complete local name and a TX power level of 0. */
    static ScanRecord advertisement(String name) {
        byte[] n = name.getBytes(StandardCharsets.US_ASCII);
        // For a name of n bytes the record holds two AD structures, [n+1, 0x09, name] and [2,
        // 0x0a, power], in n+5 bytes, so the power byte is left at 0. For MFP-C300 (8 bytes) that
        // is 13 bytes: 9, 0x09, the eight name bytes, 2, 0x0a, 0.
        byte[] bytes = new byte[n.length + 5];
        // Each AD length counts its type byte plus its data, which gives n+1 for the name and 2
        // for the one-byte power level.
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
        // Gives the shadow adapter LE support and an enabled state before the scanner is built,
        // and names the remote device as its advertisement does.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice peripheral = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(peripheral).setName("MFP-C300");

        final AtomicReference<List<BLEDevice>> scanned = new AtomicReference<>();
        final AtomicInteger reports = new AtomicInteger();
        BLEScanner.ScanHandler handler = new BLEScanner.ScanHandler() {
            @Override
            public void error(BLEScannerErrorCode errorCode) {
                // Any scanner error fails the test at once.
                throw new AssertionError(errorCode);
            }

            @Override
            public void scanned(List<BLEDevice> bleDevices) {
                reports.incrementAndGet();
                // Empty reports are counted but not kept, so scanned ends up holding the last
                // non-empty list.
                if (!bleDevices.isEmpty()) {
                    scanned.set(bleDevices);
                }
            }
        };
        BLEScanner scanner = new BLEScanner(app);
        // stopped and started again within one interval, it still reports once a second
        scanner.startScan(handler);
        scanner.stopScan();
        scanner.startScan(handler);
        // the SDK starts the scan on a thread of its own
        SdkHost.waitFor(() -> !shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty(), 5000);
        // Every registered callback gets the same three readings. The single-entry assertion below
        // requires the SDK to merge them into one entry per device, however many callbacks the
        // restart left.
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            for (int rssi : new int[]{-70, -66, -68}) {
                callback.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                        new ScanResult(peripheral, advertisement("MFP-C300"), rssi, System.nanoTime()));
            }
        }
        // Advancing the main looper by one second lets one report interval pass, and the count
        // must then be exactly 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(1, reports.get());
        assertEquals(1, scanned.get().size());
        assertEquals("MFP-C300", scanned.get().get(0).getName());
        // -68 is the last, the median and the mean of -70, -66 and -68 ((-70-66-68)/3 = -68), so
        // this holds whichever of them the scanner reports.
        assertEquals(-68, scanned.get().get(0).getRSSI());
    }

    /**
     * The characteristic is readable and writable and has no permissions. A null value leaves it
     * empty for the phone to write, as the URL, end-request and card ID characteristics are.
     */
    private static BluetoothGattCharacteristic add(BluetoothGattService service, UUID uuid, byte[] value) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
        if (value != null) {
            c.setValue(value);
        }
        service.addCharacteristic(c);
        return c;
    }

    /** A peripheral offering the service; written gets each characteristic whose write response the phone took. */
    private static BluetoothDevice peripheral(BluetoothGattService service, Set<UUID> written) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // Uses an address other than the scanner test's peripheral.
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:66");
        shadowOf(device).setName("MFP-C300");
        ScanPayloads.playPeripheral(device, service, written);
        return device;
    }

    /** The phone is held to the peripheral: it advertises at touch strength to the running scan. */
    private static void touch(BluetoothDevice device) {
        BluetoothAdapter adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
        // Results pushed before the SDK's own thread has registered a callback would reach nobody,
        // so this waits up to 5 s for one.
        SdkHost.waitFor(() -> !shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty(), 5000);
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            // Readings around -20 dBm, far stronger than the -70 to -66 used in the scanner test,
            // stand for the phone held to the device.
            for (int rssi : new int[]{-25, -20, -22}) {
                callback.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                        new ScanResult(device, advertisement(device.getName()), rssi, System.nanoTime()));
            }
        }
    }

    @Test
    public void readerReadsTouchedDeviceAndTakesItsAddressFromItsRequest() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SdkHost.joinWiFi("office");
        int port;
        // Binding port 0 makes the OS pick a free port. The socket is closed at once, and only the
        // number is kept for the server port list.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // the device knows its name only; the reader takes its address from the device's request
        DeviceInfo info = SdkHost.mfpAt("mfp-c300", null);
        ExtendedInfo ext = new ExtendedInfo();
        ext.setSupportedPDLTypeList(Collections.singletonList(ExtendedInfo.PDLType.PDF));
        ext.setServerPortList(Collections.singletonList(port));
        ext.setModelName("MFP-C300");
        info.setExtendedInfo(ext);
        // createForQR yields the encrypted payload that the tag serves in two pieces.
        byte[] payload = EncryptedDataCreator.createForQR(info);
        // the tag lists the characteristics that hold the payload in turn
        UUID first = UUID.randomUUID();
        UUID second = UUID.randomUUID();
        BluetoothGattService tag = new BluetoothGattService(BLEConst.Profile.TAG_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // The tag characteristic holds a JSON array of the two UUIDs as ASCII text, in the order
        // in which the pieces must be joined.
        add(tag, BLEConst.Profile.TAG_CHARACTERISTIC_UUID, ("[\"" + first + "\",\"" + second + "\"]").getBytes(StandardCharsets.US_ASCII));
        // For an odd length the second piece takes the extra byte: 101 bytes split into indices 0
        // to 49 and 50 to 100.
        add(tag, first, Arrays.copyOf(payload, payload.length / 2));
        add(tag, second, Arrays.copyOfRange(payload, payload.length / 2, payload.length));
        BluetoothGattCharacteristic url = add(tag, BLEConst.Profile.WRITE_URL_CHARACTERISTIC_UUID, null);
        add(tag, BLEConst.Profile.END_HTTP_REQUEST_CHARACTERISTIC_UUID, null);
        // A concurrent set, since the test polls it while the peripheral side adds to it.
        Set<UUID> written = ConcurrentHashMap.newKeySet();
        BluetoothDevice device = peripheral(tag, written);

        final AtomicReference<Object> result = new AtomicReference<>();
        new BLEReader(app).startScan(SdkHost.keep(result));
        touch(device);
        // A reader that fails ends the wait early, and its answer then shows in the assertion
        // message.
        SdkHost.waitFor(() -> written.contains(url.getUuid()) || result.get() != null, 10000);
        assertTrue("answered " + result.get(), written.contains(url.getUuid()));
        // Runs pending main-looper work before the device side posts.
        shadowOf(Looper.getMainLooper()).idle();

        // once the phone has taken its write response, the device calls the URL written to it
        URL target = new URL(new String(EncryptNative.decrypt(url.getValue()), StandardCharsets.US_ASCII));
        try (Socket socket = new Socket(target.getHost(), target.getPort())) {
            // A minimal request whose body is an empty JSON object; Content-Length 2 matches the
            // two bytes of {}.
            socket.getOutputStream().write(("POST " + target.getPath() + " HTTP/1.1\r\nContent-Length: 2\r\n\r\n{}")
                    .getBytes(StandardCharsets.US_ASCII));
            assertEquals("HTTP/1.1 200 OK", new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine());
        }
        SdkHost.waitFor(() -> result.get() != null, 10000);

        DeviceInfo read = (DeviceInfo) result.get();
        // The reader must tag the result as read over BLE and keep the advertised model and port.
        // It must also use SdkHost.HOST, where the request came from, as the local network host
        // name.
        assertEquals(DeviceInfo.DeviceInfoReaderType.BLE, read.getReaderType());
        assertEquals("MFP-C300", read.getExtendedInfo().getModelName());
        assertEquals(Collections.singletonList(port), read.getExtendedInfo().getServerPortList());
        assertEquals(SdkHost.HOST, read.getConnectionInfo(ConnectionInfo.ConnectionType.LOCAL_NETWORK).getNetwork().getHostName());
    }

    @Test
    public void authenticationWritesPhoneIdEncryptedWithDeviceKey() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Both strings are exactly 16 ASCII bytes, an AES-128 key and a CBC IV.
        byte[] key = "card key 16 byte".getBytes(StandardCharsets.US_ASCII);
        byte[] iv = "card iv 16 bytes".getBytes(StandardCharsets.US_ASCII);
        // copyOf pads the key with zeros to 32 bytes, and the IV then fills bytes 16 to 31. The
        // card key is therefore key followed by IV before EncryptNative wraps it.
        byte[] keyAndIv = Arrays.copyOf(key, 32);
        System.arraycopy(iv, 0, keyAndIv, 16, 16);
        BluetoothGattService login = new BluetoothGattService(BLEConst.Profile.LOGIN_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        add(login, BLEConst.Profile.LOGIN_CARD_KEY_CHARACTERISTIC, EncryptNative.encrypt(keyAndIv));
        // Left empty, because the SDK must write the encrypted phone ID here.
        BluetoothGattCharacteristic cardId = add(login, BLEConst.Profile.LOGIN_CARD_ID_CHARACTERISTIC, null);
        // The write set is not checked in this test.
        BluetoothDevice device = peripheral(login, ConcurrentHashMap.newKeySet());

        final AtomicReference<Object> result = new AtomicReference<>();
        // The handler stores complete as a string and an error as its code, so one assertion shows
        // either outcome.
        new BLEDeviceAuthentication(app).authenticate(new DeviceAuthentication.DeviceAuthenticationHandler() {
            @Override
            public void complete() {
                result.set("complete");
            }

            @Override
            public void error(DeviceAuthentication.DeviceAuthenticationErrorCode errorCode) {
                result.set(errorCode);
            }
        });
        touch(device);
        SdkHost.waitFor(() -> result.get() != null, 10000);

        assertEquals("complete", result.get());
        // Decrypting with the key and IV placed on the card must give the UTF-8 bytes of the
        // phone's AuthUUID string. Any other key, IV or padding makes doFinal throw or return
        // different bytes.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        assertArrayEquals(AuthUUID.getUUIDString(app).getBytes(StandardCharsets.UTF_8), cipher.doFinal(cardId.getValue()));
    }
}
