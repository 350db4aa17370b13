/*
 * Serializes a DeviceInfo or a LockedPrintInfo into a fixed-layout buffer and encrypts it with
 * EncryptNative. The buffer is sized by getAllSize for the current write version. Each field from
 * values(version) is copied at a running offset that advances by the field's declared size, so a
 * shorter value leaves zero bytes as padding. The DeviceInfo overload returns null on any field or
 * encryption failure, while the LockedPrintInfo overload returns an empty array instead.
 */
package com.velralio.mobilesdk;

import com.velralio.encryptutil.EncryptNative;
import com.velralio.encryptutil.EncryptionFailureException;

import javax.annotation.Nonnull;

/**
 * フィールドの列挙と値からデータを生成する。
 * データの暗号化を行ったバイナリデータを返す
 */
class NFCEncryptedDataCreator {

    /**
     * Create NFC data from DeviceInfo.
     * @return byte[] NFC data
     */
    static byte[] create(@Nonnull DeviceInfo deviceInfo) {

        byte[] data = new byte[NFCFieldDeviceInfo.getAllSize(NFCVersionDeviceInfo.getWriteVersion())];
        byte[] encryptedData = null;

        int startPos = 0;
        for (NFCFieldDeviceInfo field : NFCFieldDeviceInfo.values(NFCVersionDeviceInfo.getWriteVersion())) {
            try {

                byte[] destData = field.getWriteValue(deviceInfo);
                System.arraycopy(destData, 0, data, startPos, destData.length);

                // The offset moves by the declared size, not by the bytes copied. A value that
                // runs past the end of the buffer makes arraycopy throw, which aborts with null.
                startPos += field.getSize();
            } catch (Exception e) {
                RMLogger.e("create(DeviceInfo)", "cannot create nfc data. field : " + field.name(), e);
                return null;
            }
        }

        // 暗号化
        try {
            encryptedData = EncryptNative.encrypt(data);
        } catch (EncryptionFailureException e) {
            RMLogger.e("create(DeviceInfo)", "encryption failed");
        }

        return encryptedData;
    }

    /**
     * Create NFC data from LockedPrintInfo.
     * @return byte[] NFC data
     */
    @Nonnull
    static byte[] create(@Nonnull LockedPrintInfo printInfo) {
        byte[] encryptedData = new byte[0];
        byte[] data = new byte[NFCFieldLockedPrintInfo.getAllSize(NFCVersionLockedPrintInfo.getWriteVersion())];

        int startPos = 0;
        for (NFCFieldLockedPrintInfo field : NFCFieldLockedPrintInfo.values(NFCVersionLockedPrintInfo.getWriteVersion())) {
            try {

                byte[] destData = field.getWriteValue(printInfo);
                System.arraycopy(destData, 0, data, startPos, destData.length);

                startPos += field.getSize();
            } catch (Exception e) {
                RMLogger.e("create(LockedPrintInfo)", "cannot create nfc data. field : " + field.name(), e);
                return encryptedData;
            }
        }

        // 暗号化
        try {
            encryptedData = EncryptNative.encrypt(data);
        } catch (EncryptionFailureException e) {
            RMLogger.e("create(LockedPrintInfo)", "encryption failed");
        }

        // If encryption failed, this is the empty array set at the start.
        return encryptedData;
    }
}
