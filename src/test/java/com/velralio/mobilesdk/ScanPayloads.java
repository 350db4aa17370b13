/*
 * Builds what an MFP offers to a scanning phone, using the SDK's own encoders: a DeviceInfo, an
 * NFC NDEF message and a BLE GATT tag service. It also plays the peripheral side under
 * Robolectric. playPeripheral must be set up before the phone connects; it then serves the tag
 * service and records which characteristics the phone wrote. urlWritten and urlTaken read the
 * outcome back after the phone has finished.
 */
package com.velralio.mobilesdk;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.nfc.NdefMessage;

import com.velralio.encryptutil.EncryptNative;

import java.util.Arrays;
import java.util.Set;
import java.util.UUID;

/** What an MFP carries, made by the SDK, for the app's scan tests. */
public final class ScanPayloads {
    private ScanPayloads() {
    }

    /** ports: where it calls the reader back. */
    public static DeviceInfo mfpAt(String host, Integer... ports) {
        // The host becomes a single LOCAL_NETWORK connection with no port info; the ports only go
        // into the extended server port list.
        DeviceInfo info = new DeviceInfo();
        info.setDeviceType(DeviceInfo.DeviceType.MFP);
        info.setConnectionInfoList(Arrays.asList(ConnectionInfo.create(ConnectionInfo.ConnectionType.LOCAL_NETWORK, NetworkInfo.create(host))));
        ExtendedInfo ext = new ExtendedInfo();
        ext.setSupportedPDLTypeList(Arrays.asList(ExtendedInfo.PDLType.PDF));
        // The ports are varargs of Integer, so Arrays.asList gives a List<Integer> directly; with
        // no ports passed, the list is empty.
        ext.setServerPortList(Arrays.asList(ports));
        info.setExtendedInfo(ext);
        return info;
    }

    public static NdefMessage nfc(DeviceInfo info) {
        return NFCUtil.createNdefMessageOfTextRecord(EncryptedDataCreator.createForNFC(info));
    }

    /** The MFP's GATT tag service: a list names the part holding the payload. */
    public static BluetoothGattService bleTag(DeviceInfo info) {
        // A fresh random UUID on each call for the payload characteristic, so a reader has to
        // follow the list in the tag characteristic rather than rely on a fixed UUID.
        UUID part = UUID.randomUUID();
        BluetoothGattService tag = new BluetoothGattService(BLEConst.Profile.TAG_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // The value is a JSON array holding one UUID string, encoded in the platform default
        // charset.
        add(tag, BLEConst.Profile.TAG_CHARACTERISTIC_UUID, ("[\"" + part + "\"]").getBytes());
        add(tag, part, EncryptedDataCreator.createForQR(info));
        // Both write targets start with a null value, so urlWritten gives null until the phone
        // writes a URL.
        add(tag, BLEConst.Profile.WRITE_URL_CHARACTERISTIC_UUID, null);
        add(tag, BLEConst.Profile.END_HTTP_REQUEST_CHARACTERISTIC_UUID, null);
        return tag;
    }

    private static void add(BluetoothGattService service, UUID uuid, byte[] value) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
        c.setValue(value);
        service.addCharacteristic(c);
    }

    public static String urlWritten(BluetoothGattService tag) {
        byte[] url = tag.getCharacteristic(BLEConst.Profile.WRITE_URL_CHARACTERISTIC_UUID).getValue();
        try {
            // The phone's written value is decrypted with the default key and decoded as US-ASCII;
            // a decryption or decoding failure becomes an AssertionError that fails the calling
            // test.
            return url == null ? null : new String(EncryptNative.decrypt(url), "US-ASCII");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The device offers the service when the phone connects; written gets each characteristic whose write response the phone took. */
    public static void playPeripheral(final BluetoothDevice device, final BluetoothGattService service, final Set<UUID> written) {
        // The interceptor runs when the phone opens its GATT connection. It wraps the phone's
        // callback so each event still reaches the phone while writes are also observed here.
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            final BluetoothGattCallback phone = shadowOf(gatt).getGattCallback();
            shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                    phone.onConnectionStateChange(g, status, newState);
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt g, int status) {
                    phone.onServicesDiscovered(g, status);
                }

                @Override
                public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
                    phone.onCharacteristicRead(g, c, value, status);
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                    phone.onCharacteristicWrite(g, c, status);
                    // Recorded after the phone's callback returns, whatever the status.
                    written.add(c.getUuid());
                }
            });
            // The service is added before the connection is reported, so service discovery after
            // connecting finds it.
            shadowOf(gatt).addDiscoverableService(service);
            shadowOf(gatt).notifyConnection(device.getAddress());
        });
    }

    /** Whether the phone took the write response of its URL. */
    public static boolean urlTaken(Set<UUID> written) {
        // Only the URL characteristic counts; writes to the end-request characteristic are
        // recorded too but are not checked here.
        return written.contains(BLEConst.Profile.WRITE_URL_CHARACTERISTIC_UUID);
    }
}
