/*
 * Defines the key names used by version 1 QR payloads. Each constant holds the string written into
 * the payload.
 */
package com.velralio.mobilesdk;

/**
 * QR Ver.1に関するField群のクラス
 */

class QRVer1Field {
    /**
     * QRVer.1に関するキー名
     */
    enum Key {
        /**
         * This key's string differs from its constant name; every other constant uses its own name
         * as its key.
         */
        ID("RQF"),
        USER_RIGHTS("USER_RIGHTS"),
        MFP_IP_ADDR("MFP_IP_ADDR"),
        PERMITION("PERMITION"),
        SSL_ENABLED("SSL_ENABLED"),
        WIFI_DIR_SSID("WIFI_DIR_SSID"),
        WIFI_DIR_SECURITY_MODE("WIFI_DIR_SECURITY_MODE"),
        WIFI_DIR_PWD("WIFI_DIR_PWD"),
        WIFI_DIR_ADDR("WIFI_DIR_ADDR"),
        PORT_HTTP("PORT_HTTP"),
        PORT_HTTPS("PORT_HTTPS"),
        PDL("PDL"),
        MDL("MDL");

        private String mKey = null;

        Key(String key) {
            mKey = key;
        }

        String getKey() {
            return mKey;
        }
    }
}
