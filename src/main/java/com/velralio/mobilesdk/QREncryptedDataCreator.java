/*
 * Builds the encrypted QR payload for a DeviceInfo. It packs every non-null top-level field value
 * into a MessagePack map, then encrypts the packed bytes with the native encryptor.
 */
package com.velralio.mobilesdk;

import com.velralio.encryptutil.EncryptNative;
import com.velralio.encryptutil.EncryptionFailureException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.msgpack.MessagePack;

class QREncryptedDataCreator {
    private QREncryptedDataCreator() {
    }

    /**
     * Returns null if packing fails or encryption fails. Both failures are only logged.
     */
    static byte[] create(DeviceInfo deviceInfo) {
        // paramsにフィールドの値を格納
        Map<String, Object> params = new HashMap<String, Object>();
        for (QRVer2Field.TopKey topKey : QRVer2Field.TopKey.values()) {
            Object value = topKey.getWriteValue(deviceInfo);
            // A field whose write value is null is left out of the map rather than stored as null.
            if (value != null) {
                params.put(topKey.getKey(), value);
            }
        }

        // Pack Message Pack Map
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            new MessagePack().createPacker(outputStream).write(params);
        } catch (IOException e) {
            RMLogger.e("create", "faild to create qr data.", e);
            return null;
        }

        // 暗号化 & 返却
        byte[] encryptData = null;
        try {
            encryptData = EncryptNative.encrypt(outputStream.toByteArray());
        } catch (EncryptionFailureException e) {
            RMLogger.e("create", "encryption failed");
        }
        return encryptData;
    }
}
