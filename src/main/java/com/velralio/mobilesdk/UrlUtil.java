/*
 * Builds and parses URL strings; createMyServerUrl points at this device's own Wi-Fi address.
 */
package com.velralio.mobilesdk;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.MalformedURLException;
import java.net.URL;

final class UrlUtil {

    static String createMyServerUrl(Context context, int port, String path) {
        WifiManager wm = (WifiManager) context.getApplicationContext().
                getSystemService(Context.WIFI_SERVICE);
        WifiInfo wi = wm.getConnectionInfo();

        int ipAddress = wi.getIpAddress();
        String ipString
                = (ipAddress & 0xFF) + "."
                + ((ipAddress >> 8) & 0xFF) + "."
                + ((ipAddress >> 16) & 0xFF) + "."
                + ((ipAddress >> 24) & 0xFF);

        return "http://" + ipString + ":" + port + path;
    }

    static URL createUrl(String urlText) {
        URL url = null;

        try {
            // A malformed text is logged and yields null; getHostName then returns null as well.
            url = new URL(urlText);
        } catch (MalformedURLException e) {
            RMLogger.w("createUrl", "catch MalformedURLException", e);
        }
        return url;
    }

    static String getHostName(String urlText) {
        URL url = createUrl(urlText);

        return (url == null) ? null : url.getHost();
    }

    private UrlUtil() {
    }

}
