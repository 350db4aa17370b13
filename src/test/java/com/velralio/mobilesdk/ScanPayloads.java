package com.velralio.mobilesdk;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.nfc.NdefMessage;

import com.velralio.encryptutil.EncryptNative;

import java.util.Arrays;
import java.util.UUID;

/** What an MFP carries, made by the SDK, for the app's scan tests. */
public final class ScanPayloads {
    private ScanPayloads() {
    }

    /** ports: where it calls the reader back. */
    public static DeviceInfo mfpAt(String host, Integer... ports) {
        DeviceInfo info = new DeviceInfo();
        info.setDeviceType(DeviceInfo.DeviceType.MFP);
        info.setConnectionInfoList(Arrays.asList(ConnectionInfo.create(ConnectionInfo.ConnectionType.LOCAL_NETWORK, NetworkInfo.create(host))));
        ExtendedInfo ext = new ExtendedInfo();
        ext.setSupportedPDLTypeList(Arrays.asList(ExtendedInfo.PDLType.PDF));
        ext.setServerPortList(Arrays.asList(ports));
        info.setExtendedInfo(ext);
        return info;
    }

    public static NdefMessage nfc(DeviceInfo info) {
        return NFCUtil.createNdefMessageOfTextRecord(EncryptedDataCreator.createForNFC(info));
    }

    /** The MFP's GATT tag service: a list names the part holding the payload. */
    public static BluetoothGattService bleTag(DeviceInfo info) {
        UUID part = UUID.randomUUID();
        BluetoothGattService tag = new BluetoothGattService(BLEConst.Profile.TAG_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        add(tag, BLEConst.Profile.TAG_CHARACTERISTIC_UUID, ("[\"" + part + "\"]").getBytes());
        add(tag, part, EncryptedDataCreator.createForQR(info));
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
            return url == null ? null : new String(EncryptNative.decrypt(url), "US-ASCII");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
