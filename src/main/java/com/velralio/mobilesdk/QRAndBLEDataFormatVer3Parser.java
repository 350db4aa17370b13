/*
 * Turns a decoded version 3 MessagePack map into a DeviceInfo, reusing the version 2 key names but
 * with looser rules. parse reads the device type and ID and marks the device as admin. It then
 * builds connections from the internal (local) and external (device-direct) network sub-maps
 * through parseToLocalConnection and parseToDirectConnection, each of which returns null when its
 * sub-map is absent. The ad hoc sub-map goes through the same direct-connection parsing only to
 * pick an error code. There are no required-key lists and no QR/BLE switch: host values always go
 * through NetworkInfo.create, and only the HTTP port is read.
 */
package com.velralio.mobilesdk;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.msgpack.type.Value;

/**
 * <pre>
 * This is parser class, to read version 3 format
 * </pre>
 */
class
QRAndBLEDataFormatVer3Parser extends QRAndBLEDataFormatParser {

    /**
     * Decoded map; set once in the constructor and read only by parse.
     */
    private Map<String, Value> mMessagePackMap = null;

    /**
     * The HTTPS port and use-HTTPS flag always take these defaults, because this format's parsers
     * never read them; only the HTTP port can be overridden.
     */
    private static final int DEFAULT_HTTP_PORT = 80;
    private static final int DEFAULT_HTTPS_PORT = 443;
    private static final boolean DEFAULT_USE_HTTPS = false;

    /**
     * <pre>
     * This is constructor
     * </pre>
     *
     * @param messagePackMap
     *            MessagePack structure
     */
    QRAndBLEDataFormatVer3Parser(@Nonnull Map<String, Value> messagePackMap) {
        mMessagePackMap = messagePackMap;
    }

    /**
     * <pre>
     * parsing the MessagePack structure to DeviceInfo
     * </pre>
     * @return DeviceInfo device information
     * @throws IllegalDataFormatException parse error
     */
    @Override
    @Nonnull
    DeviceInfo parse() throws IllegalDataFormatException {
        RMLogger.d("parse()", mMessagePackMap.keySet().toString());
        DeviceInfo info = new DeviceInfo();
        // parsing Top-Level info
        DeviceInfo.DeviceType type = DeviceInfo.DeviceType.nameOf(MessagePackUtil.<String> getObject(mMessagePackMap, QRVer2Field.TopKey.TYPE.getKey()));
        info.setDeviceType(type);
        if (type == null) {
            RMLogger.e("parse", "Unsupported Device: \"type\" value is invalid");
            throw new QRAndBLEDataFormatParser.IllegalDataFormatException(DataFormatParserErrorCode.UNSUPPORTED_DEVICE);
        }
        info.setID(MessagePackUtil.<String> getObject(mMessagePackMap, QRVer2Field.TopKey.ID.getKey()));
        // Admin is fixed to true; the admin key is not read in this format.
        info.setAdmin(true);
        // parsing Network-info
        List<ConnectionInfo> connectionInfoList = new ArrayList<ConnectionInfo>();
        Map<String, Value> networkInfoMap = MessagePackUtil.getObject(mMessagePackMap, QRVer2Field.TopKey.NW.getKey());
        // Local connection
        Map<String, Value> localNetworkMap = MessagePackUtil.getObject(networkInfoMap, QRVer2Field.NetworkTypeKey.INTERNAL.getKey());
        // The internal connection is added before the external one, so the list order is local and
        // then device-direct.
        ConnectionInfo localConnection = parseToLocalConnection(localNetworkMap);
        if (localConnection != null) {
            connectionInfoList.add(localConnection);
        }
        // Device Direct connection(External)
        Map<String, Value> p2pNetworkMap = MessagePackUtil.getObject(networkInfoMap, QRVer2Field.NetworkTypeKey.EXTERNAL.getKey());
        ConnectionInfo p2pConnection = parseToDirectConnection(p2pNetworkMap);
        if (p2pConnection != null) {
            connectionInfoList.add(p2pConnection);
        }
        // AdHoc info is only checked; it is not added to the list
        Map<String, Value> adHocNetworkMap = MessagePackUtil.getObject(networkInfoMap, QRVer2Field.NetworkTypeKey.AD_HOC.getKey());
        // parseToDirectConnection still validates the ad hoc map, so a malformed ad hoc entry
        // fails with INVALID_FORMAT even when other connections exist.
        p2pConnection = parseToDirectConnection(adHocNetworkMap);
        // Example: only ad hoc present gives HAS_ONLY_AD_HOC_NETWORK_INFO; none of the three
        // present gives HAS_NO_NETWORK_INFO at the next check.
        if (connectionInfoList.isEmpty() && p2pConnection != null) {
            RMLogger.e("parse", "Has Only Adhoc Network Info: connectionInfoList is Adhoc only");
            throw new IllegalDataFormatException(DataFormatParserErrorCode.HAS_ONLY_AD_HOC_NETWORK_INFO);
        }
        info.setConnectionInfoList(connectionInfoList);

        if (connectionInfoList.isEmpty()) {
            RMLogger.e("parse", "Hos No Network Info: connectionInfoList is empty");
            throw new IllegalDataFormatException(DataFormatParserErrorCode.HAS_NO_NETWORK_INFO);
        }

        return info;
    }

    /**
     * <pre>
     * parsing the local network data from the MessagePack structure to ConnectionInfo
     * </pre>
     *
     * @param map
     *            MessagePack structure
     * @return ConnectionInfo for connection information
     * @throws IllegalDataFormatException
     *             parse error
     */
    @Nullable
    private ConnectionInfo parseToLocalConnection(@Nullable Map<String, Value> map)
        throws IllegalDataFormatException
    {
        // An absent sub-map is not an error here; parse decides whether the resulting set of
        // connections is acceptable.
        if (map == null) {
            RMLogger.i("parseToLocalConnection", "localNetwork is null.");
            return null;
        }

        ConnectionInfo localInfo = new ConnectionInfo();
        localInfo.setConnectionType(ConnectionInfo.ConnectionType.LOCAL_NETWORK);
        localInfo.setIsAllowed(true);

        String ipOrHost = parseToIpOrHost(map);
        Long tmpHttpPortNo = MessagePackUtil.<Long> getObject(map, QRVer2Field.NetworkInfoKey.HTTP.getKey());

        try {
            // NetworkInfo.create is used whatever the data source; its IllegalArgumentException
            // becomes INVALID_FORMAT.
            NetworkInfo network = NetworkInfo.create(ipOrHost);
            localInfo.setNetwork(network);

            // Example: http=8080 gives PortInfo.create(8080, 443, false), and no http entry gives
            // (80, 443, false).
            int httpPortNo = (tmpHttpPortNo != null) ? parseToPortNo(tmpHttpPortNo) : DEFAULT_HTTP_PORT;
            int httpsPortNo = DEFAULT_HTTPS_PORT;
            boolean useHttps = DEFAULT_USE_HTTPS;
            localInfo.setPort(PortInfo.create(httpPortNo, httpsPortNo, useHttps));
        } catch (IllegalArgumentException e) {
            RMLogger.e("parseToLocalConnection", "Invalid Format: " + e.getMessage());
            throw new IllegalDataFormatException(DataFormatParserErrorCode.INVALID_FORMAT);
        }

        return localInfo;
    }

    /**
     * <pre>
     * parsing the p2p network data from the MessagePack structure to ConnectionInfo
     * </pre>
     *
     * @param map
     *            MessagePack structure
     * @return ConnectionInfo for connection information
     * @throws IllegalDataFormatException
     *             parse error
     */
    @Nullable
    private ConnectionInfo parseToDirectConnection(@Nullable Map<String, Value> map)
            throws IllegalDataFormatException
    {
        if (map == null) {
            RMLogger.i("parseToDirectConnection", "p2pNetwork is null.");
            return null;
        }

        ConnectionInfo p2PInfo = new ConnectionInfo();
        p2PInfo.setConnectionType(ConnectionInfo.ConnectionType.DEVICE_DIRECT);
        // Direct connections are always allowed in this format; no allowed flag is read.
        p2PInfo.setIsAllowed(true);

        // No required-key check is made; missing values are passed on, and any
        // IllegalArgumentException from WiFiInfo.create is reported as INVALID_FORMAT.
        String ssid = MessagePackUtil.<String> getObject(map, QRVer2Field.NetworkInfoKey.SSID.getKey());
        String pw = MessagePackUtil.<String> getObject(map, QRVer2Field.NetworkInfoKey.PW.getKey());
        Long tmpEncryAlgID = MessagePackUtil.<Long> getObject(map, QRVer2Field.NetworkInfoKey.SEC.getKey());
        String ipOrHost = parseToIpOrHost(map);
        Long tmpHttpPortNo = MessagePackUtil.<Long> getObject(map, QRVer2Field.NetworkInfoKey.HTTP.getKey());

        try {
            NetworkInfo network = NetworkInfo.create(ipOrHost);
            p2PInfo.setNetwork(network);

            // An absent sec entry means NONE; otherwise parseToEncryptionType maps the numeric ID.
            WiFiInfo.WiFiEncryptionType encryType =
                (tmpEncryAlgID != null) ? parseToEncryptionType(tmpEncryAlgID.longValue()) : WiFiInfo.WiFiEncryptionType.NONE;
            p2PInfo.setWifi(WiFiInfo.create(ssid, encryType, pw));

            int httpPortNo = (tmpHttpPortNo != null) ? parseToPortNo(tmpHttpPortNo) : DEFAULT_HTTP_PORT;
            int httpsPortNo = DEFAULT_HTTPS_PORT;
            boolean useHttps = DEFAULT_USE_HTTPS;
            p2PInfo.setPort(PortInfo.create(httpPortNo, httpsPortNo, useHttps));
        } catch (IllegalArgumentException e) {
            RMLogger.e("parseToDirectConnection", "Invalid Format: " + e.getMessage());
            throw new IllegalDataFormatException(DataFormatParserErrorCode.INVALID_FORMAT);
        }

        return p2PInfo;
    }

}
