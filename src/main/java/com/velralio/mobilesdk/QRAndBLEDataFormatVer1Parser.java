/*
 * Builds a DeviceInfo from a version 1 QR or BLE JSON payload stored at construction. parse reads
 * the id object once and passes it to the private builders below and to inherited helpers. The
 * result is an MFP device with a local-network connection, a Wi-Fi Direct connection, the
 * supported PDL list with model name, and an admin flag.
 */
package com.velralio.mobilesdk;

import java.util.ArrayList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.json.JSONObject;

/**
 * Parse QR(version 1) or BLE(version 1) to DeviceInfo.
 */
class QRAndBLEDataFormatVer1Parser extends QRAndBLEDataFormatParser {

    /**
     * Payload given at construction and read again by each parse call.
     */
    private JSONObject mJSONObject;

    /**
     * Constructor.
     * @param json json
     */
    QRAndBLEDataFormatVer1Parser(@Nonnull JSONObject json) {
        mJSONObject = json;
    }

    /**
     * Each call builds a new DeviceInfo from the stored payload, with the device type fixed to MFP
     * for this format.
     */
    @Override
    @Nonnull
    DeviceInfo parse() throws IllegalDataFormatException {
        // the data holds the Wi-Fi Direct password, so it is not logged
        RMLogger.d("parse()", "parse data format ver1.");

        DeviceInfo deviceInfo = new DeviceInfo();

        deviceInfo.setDeviceType(DeviceInfo.DeviceType.MFP);

        // id
        JSONObject id = JSONUtil.getJSONObject(mJSONObject, QRVer1Field.Key.ID.getKey());

        // connection
        ArrayList<ConnectionInfo> connectionInfoList = new ArrayList<>();
        // The list always holds exactly two entries in this order: local network at index 0,
        // device direct at index 1.
        connectionInfoList.add(parseToLocalConnection(id));
        connectionInfoList.add(parseToDirectConnection(id));
        deviceInfo.setConnectionInfoList(connectionInfoList);

        // extended information
        ExtendedInfo extendedInfo = new ExtendedInfo();
        extendedInfo.setSupportedPDLTypeList(parseToPDLTypeList(id));
        extendedInfo.setModelName(JSONUtil.getString(id, QRVer1Field.Key.MDL.getKey()));
        deviceInfo.setExtendedInfo(extendedInfo);

        // admin
        String userRights = (String) JSONUtil.get(id, QRVer1Field.Key.USER_RIGHTS.getKey());
        // Admin is true only when the user-rights entry is exactly the string "1"; a missing entry
        // means false.
        deviceInfo.setAdmin(userRights != null && userRights.equals("1"));

        return deviceInfo;
    }

    /**
     * Parse to local connection.
     * @param id id part in format ver1.
     * @return ConnectionInfo
     */
    @Nonnull
    private ConnectionInfo parseToLocalConnection(@Nullable JSONObject id) {
        ConnectionInfo connection = new ConnectionInfo();
        connection.setConnectionType(ConnectionInfo.ConnectionType.LOCAL_NETWORK);
        // allowed flag : always true
        connection.setIsAllowed(true);

        NetworkInfo network = new NetworkInfo();
        network.setHostName(JSONUtil.getString(id, QRVer1Field.Key.MFP_IP_ADDR.getKey()));
        connection.setNetwork(network);

        // The local connection takes only the SSL flag through the one-argument PortInfo.create,
        // whereas the direct connection reads explicit HTTP and HTTPS ports.
        PortInfo port = PortInfo.create(parseToBoolean(JSONUtil.getString(id, QRVer1Field.Key.SSL_ENABLED.getKey())));
        connection.setPort(port);

        return connection;
    }

    /**
     * Parse to direct connection.
     * @param id id part in format ver1.
     * @return ConnectionInfo
     */
    @Nonnull
    private ConnectionInfo parseToDirectConnection(@Nullable JSONObject id) {
        String methodName = "parseToDirectConnection";

        ConnectionInfo connection = new ConnectionInfo();
        connection.setConnectionType(ConnectionInfo.ConnectionType.DEVICE_DIRECT);

        // isAllowed flag.
        String permission = JSONUtil.getString(id, QRVer1Field.Key.PERMITION.getKey());
        // Whether the direct connection is allowed depends on the permission field through
        // parseToBoolean, so only "1" allows it.
        connection.setIsAllowed(parseToBoolean(permission));

        // NetworkInfo
        NetworkInfo network = new NetworkInfo();
        network.setHostName(JSONUtil.getString(id, QRVer1Field.Key.WIFI_DIR_ADDR.getKey()));
        connection.setNetwork(network);

        // PortInfo
        boolean isSSL = parseToBoolean(JSONUtil.getString(id, QRVer1Field.Key.SSL_ENABLED.getKey()));
        // The defaults 80 and 443 survive when conversion throws NumberFormatException; for
        // example, "8080" gives 8080 and "abc" keeps 80. Values are not masked to 16 bits here,
        // unlike parseToPortNo.
        int httpPort = 80;
        try {
            httpPort = NumberUtil.convertDecStringToNumber(JSONUtil.getString(id, QRVer1Field.Key.PORT_HTTP.getKey()));
        } catch (NumberFormatException e) {
            RMLogger.w(methodName, "NumberFormatException", e);
        }
        int httpsPort = 443;
        try {
            httpsPort = NumberUtil.convertDecStringToNumber(JSONUtil.getString(id, QRVer1Field.Key.PORT_HTTPS.getKey()));
        } catch (NumberFormatException e) {
            RMLogger.w(methodName, "NumberFormatException", e);
        }
        PortInfo port = PortInfo.create(httpPort, httpsPort, isSSL);
        connection.setPort(port);

        // WiFiInfo
        WiFiInfo wifi = new WiFiInfo();
        // The security mode is a decimal string: "1" gives WEP, "2" gives WPA, and anything
        // unreadable or unknown gives NONE.
        wifi.setEncryptionType(parseToEncryptionType(JSONUtil.getString(id, QRVer1Field.Key.WIFI_DIR_SECURITY_MODE.getKey())));
        wifi.setPassword(JSONUtil.getString(id, QRVer1Field.Key.WIFI_DIR_PWD.getKey()));
        wifi.setSsid(JSONUtil.getString(id, QRVer1Field.Key.WIFI_DIR_SSID.getKey()));
        connection.setWifi(wifi);

        return connection;
    }
}
