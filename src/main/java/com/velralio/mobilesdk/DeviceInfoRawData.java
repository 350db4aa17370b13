/*
 * Keeps the bytes read from a medium, the charset they are to be decoded with, and a copy
 * decrypted once at construction by EncryptNative.decrypt.
 */
package com.velralio.mobilesdk;

import com.velralio.encryptutil.EncryptNative;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

class DeviceInfoRawData {
    private byte[] mData;
    private Charset mCharset;
    private byte[] mDecryptedData;

    DeviceInfoRawData(@Nonnull byte[] rawData, @Nonnull Charset charset) {
        this(rawData, charset, true);
    }

    DeviceInfoRawData(@Nonnull byte[] rawData, @Nonnull Charset charset, boolean isNeedDecrypt) {
        mData = rawData;
        mCharset = charset;
        // If decryption throws, the failure is logged and the original array is used as the
        // decrypted data, so both getters then return the same array; with isNeedDecrypt false
        // they share it from the start.
        try {
            mDecryptedData = isNeedDecrypt ? EncryptNative.decrypt(mData) : rawData;
        } catch (Exception e) {
            RMLogger.w("DeviceInfoRawData", "catch Exception", e);
            mDecryptedData = mData;
        }
    }

    byte[] getOriginalData() {
        return mData;
    }

    byte[] getDecryptedData() {
        return mDecryptedData;
    }

    Charset getCharset() {
        return mCharset;
    }

    @Override
    public String toString() {
        Map<String, Object> map = new HashMap<>();
        map.put("charset", mCharset.toString());
        // Both arrays are logged as hex.
        map.put("original data", TextUtil.byteToHex(mData));
        map.put("decrypted data", TextUtil.byteToHex(mDecryptedData));
        return map.toString();
    }
}
