/*
 * Static Wi-Fi and mobile-data helpers that work through system services. They read the current
 * connection, compare SSIDs regardless of surrounding quotes, wait for the supplicant to finish
 * associating, and read or toggle mobile data. The mobile-data calls go through TelephonyManager,
 * partly by reflection, and log any exception as a warning instead of throwing. The supplicant
 * wait sleeps on the calling thread for up to about ten seconds.
 */
package com.velralio.mobilesdk;

import android.content.Context;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import javax.annotation.Nullable;

final class WiFiUtil {
    /** 500 ms x 20 = 10 s */
    private static final int SUPPLICANT_WAIT_INTERVAL = 500;
    private static final int SUPPLICANT_WAIT_COUNT = 20;

    private WiFiUtil() {
    }

    /**
     * Null when Wi-Fi is off or no network is connected.
     */
    @Nullable
    static WifiInfo getCurrentConnectedWifiInfo(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null || !wifiManager.isWifiEnabled()) {
            return null;
        }
        WifiInfo info = wifiManager.getConnectionInfo();
        // A network id of -1 means no configured network is attached, and a supplicant state short
        // of COMPLETED means association is still under way, so both count as not connected.
        if (info == null || info.getNetworkId() == -1 || info.getSupplicantState() != SupplicantState.COMPLETED) {
            return null;
        }
        return info;
    }

    static boolean equalsSSID(String ssid1, String ssid2) {
        return equalsSSID(ssid1, ssid2, false);
    }

    /**
     * Surrounding double quotes, as WifiInfo and WifiConfiguration hold them, are ignored.
     */
    static boolean equalsSSID(String ssid1, String ssid2, boolean ignoreCase) {
        if (ssid1 == null || ssid2 == null) {
            return false;
        }
        String s1 = unquote(ssid1);
        String s2 = unquote(ssid2);
        return ignoreCase ? s1.equalsIgnoreCase(s2) : s1.equals(s2);
    }

    private static String unquote(String ssid) {
        // Only a matching pair of quotes is stripped: "\"Lobby\"" becomes "Lobby", while a lone
        // "\"" of length 1 or "\"Lobby" is returned unchanged.
        if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    static void waitForWiFiSupplicantStateCompleted(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Polls up to 20 times at 500 ms each. A timeout is only logged, so the caller cannot tell
        // it from success.
        for (int i = 0; i < SUPPLICANT_WAIT_COUNT; i++) {
            WifiInfo info = wifiManager.getConnectionInfo();
            if (info != null && info.getSupplicantState() == SupplicantState.COMPLETED) {
                return;
            }
            try {
                Thread.sleep(SUPPLICANT_WAIT_INTERVAL);
            } catch (InterruptedException e) {
                RMLogger.w("waitForWiFiSupplicantStateCompleted", "InterruptedException", e);
                return;
            }
        }
        RMLogger.w("waitForWiFiSupplicantStateCompleted", "timeout");
    }

    static boolean getMobileDataEnabled(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            // From Android O, isDataEnabled is public API. Earlier releases reach getDataEnabled
            // by reflection, and any failure there, such as a missing method or a thrown
            // SecurityException, reads as false.
            if (BuildVersionUtil.isAndOver(Build.VERSION_CODES.O)) {
                return tm.isDataEnabled();
            }
            return (Boolean) TelephonyManager.class.getMethod("getDataEnabled").invoke(tm);
        } catch (Exception e) {
            RMLogger.w("getMobileDataEnabled", "catch Exception", e);
            return false;
        }
    }

    /**
     * Needs a privileged app on most devices; a refusal is only logged.
     */
    static void setMobileDataEnabled(Context context, boolean enabled) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            TelephonyManager.class.getMethod("setDataEnabled", boolean.class).invoke(tm, enabled);
        } catch (Exception e) {
            RMLogger.w("setMobileDataEnabled", "catch Exception", e);
        }
    }
}
