/*
 * Holds the settings of one Wi-Fi network: SSID, encryption type and password. Public callers
 * build it through create, which checks the inputs before filling the fields. Package code can
 * instead use the no-argument constructor and the setters, which check nothing. toString masks the
 * SSID and password through RMLogger before they reach any output.
 */
package com.velralio.mobilesdk;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Wi-Fiの接続設定(SSID、暗号化方式、パスワード)を保持するクラスです。
 */
public final class WiFiInfo {

    /**
     * Wi-Fiの暗号化方式です。
     */
    public enum WiFiEncryptionType {
        NONE,
        WEP,
        WPA,
        ANY
    }

    private static final String ILLEGAL_SSID_MESSAGE = "'ssid' must not be empty.";
    private static final String ILLEGAL_ENCRYPTION_TYPE_MESSAGE = "'encryptionType' must not be null.";
    private static final String ILLEGAL_PASSWORD_MESSAGE = "'password' must not be empty when encrypted.";

    private String mSsid;
    private WiFiEncryptionType mEncryptionType;
    private String mPassword;

    /**
     * <code>WiFiInfo</code>オブジェクトを返します。
     *
     * @param ssid SSID
     * @param encryptionType 暗号化方式
     * @param password パスワード
     * @return <code>WiFiInfo</code>オブジェクト
     * @exception IllegalArgumentException SSIDが空、暗号化方式がnull、暗号化ありでパスワードが空のとき
     */
    public static WiFiInfo create(String ssid, WiFiEncryptionType encryptionType, String password)
            throws IllegalArgumentException {
        // TextUtils.isEmpty treats null and "" alike, so both are rejected here.
        if (TextUtils.isEmpty(ssid)) {
            throw new IllegalArgumentException(ILLEGAL_SSID_MESSAGE);
        }
        if (encryptionType == null) {
            throw new IllegalArgumentException(ILLEGAL_ENCRYPTION_TYPE_MESSAGE);
        }
        // Only WEP and WPA demand a password; NONE and ANY accept a null or empty one, so
        // create("Lobby", NONE, null) succeeds with a null password.
        if ((encryptionType == WiFiEncryptionType.WEP || encryptionType == WiFiEncryptionType.WPA)
                && TextUtils.isEmpty(password)) {
            throw new IllegalArgumentException(ILLEGAL_PASSWORD_MESSAGE);
        }

        WiFiInfo wifiInfo = new WiFiInfo();
        wifiInfo.mSsid = ssid;
        wifiInfo.mEncryptionType = encryptionType;
        wifiInfo.mPassword = password;
        return wifiInfo;
    }

    public String getSSID() {
        return mSsid;
    }

    public String getPassword() {
        return mPassword;
    }

    public WiFiEncryptionType getEncryptionType() {
        return mEncryptionType;
    }

    /**
     * Package-private: this path and the setters below skip every check in create, so an instance
     * built here may hold a null SSID or encryption type.
     */
    WiFiInfo() {
    }

    void setSsid(String ssid) {
        mSsid = ssid;
    }

    void setEncryptionType(WiFiEncryptionType encryptionType) {
        mEncryptionType = encryptionType;
    }

    void setPassword(String password) {
        mPassword = password;
    }

    @Override
    @Nonnull
    public String toString() {
        Map<String, Object> map = new HashMap<>();
        // Null fields are left out of the map rather than masked, while the encryption type is
        // always put, even when null; HashMap gives the keys no fixed order in the output.
        if (mSsid != null) {
            map.put("ssid", RMLogger.maskString(mSsid));
        }
        map.put("encryptionType", mEncryptionType);
        if (mPassword != null) {
            map.put("password", RMLogger.maskString(mPassword));
        }
        return map.toString();
    }
}
