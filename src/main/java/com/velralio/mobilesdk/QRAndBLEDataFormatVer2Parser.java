/*
 * Turns a decoded version 2 MessagePack map from a QR code or BLE payload into a DeviceInfo,
 * throwing IllegalDataFormatException with an error code when the data breaks the format rules.
 * parse hands the map to parseTopLevel, which checks the device type and the required top keys. It
 * then passes the nw sub-map to parseNetwork, which calls parseLocal and parseP2P, and passes the
 * optional ext sub-map to parseExtended. Each stage first checks its key set against a
 * getRequired*Key list, chosen by device type and by the DataType given at construction. It then
 * reads the values, filling gaps with port 80, port 443 and plain HTTP.
 */
package com.velralio.mobilesdk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import org.msgpack.type.Value;

/**
 * <pre>
 * This is parser class, to read version 2 format
 * </pre>
 */
class
QRAndBLEDataFormatVer2Parser extends QRAndBLEDataFormatParser {
    /**
     * Decoded map read by parse; set once in the constructor and not modified afterwards.
     */
    private Map<String, Value> mMessagePackMap = null;
    /**
     * Source of the data (QR or BLE); it selects which keys are required and how a host value
     * becomes a NetworkInfo.
     */
    private DataType mDataType;

    /**
     * Fallbacks used by parseLocal and parseP2P when the http, https or ssl entries are absent.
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
     * @param dataType
     *            calling source
     */
    QRAndBLEDataFormatVer2Parser(@Nonnull Map<String, Value> messagePackMap,
                                 @Nonnull DataType dataType)
    {
        mMessagePackMap = messagePackMap;
        mDataType = dataType;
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
        // All validation happens in parseTopLevel, and any failure surfaces as
        // IllegalDataFormatException, so a returned DeviceInfo always has at least one connection.
        DeviceInfo deviceInfo = parseTopLevel(mMessagePackMap);
        return deviceInfo;
    }

    /**
     * <pre>
     * parsing the top level data from the MessagePack structure to DeviceInfo
     * </pre>
     * 
     * @param map
     *            MessagePack structure
     * @return DeviceInfo device information
     * @throws IllegalDataFormatException
     *             parse error
     */
    @Nonnull
    private DeviceInfo parseTopLevel(@Nonnull Map<String, Value> map) throws IllegalDataFormatException {
        DeviceInfo deviceInfo = new DeviceInfo();

        // The type key is checked on its own before the required-key list because that list
        // depends on the device type; a missing type gives INVALID_FORMAT, while an unrecognized
        // one gives UNSUPPORTED_DEVICE below.
        if (!map.containsKey(QRVer2Field.TopKey.TYPE.getKey())) {
            RMLogger.e("parseTopLevel", "Invalid Format: \"type\" key is not found");
            throw new IllegalDataFormatException(DataFormatParserErrorCode.INVALID_FORMAT);
        }

        // A null result from nameOf means the type is not supported; the value is stored before
        // the check, but deviceInfo is discarded when the exception is thrown.
        DeviceInfo.DeviceType deviceType = DeviceInfo.DeviceType.nameOf(MessagePackUtil.<String> getObject(map, QRVer2Field.TopKey.TYPE.getKey()));
        deviceInfo.setDeviceType(deviceType);
        if (deviceType == null) {
            RMLogger.e("parseTopLevel", "Unsupported Device: \"type\" value is invalid");
            throw new IllegalDataFormatException(DataFormatParserErrorCode.UNSUPPORTED_DEVICE);
        }

        // Top-Level required Key
        List<String> requiredKeyList = this.getRequiredTopKey(deviceType);
        // containsAll only proves the keys exist. MFP additionally requires ext beyond ver, type,
        // admin and nw, and the ID key is in neither list, so it is not required.
        if (!map.keySet().containsAll(requiredKeyList)) {
            RMLogger.e("parseTopLevel", "Invalid Format: Top key is missing");
            throw new IllegalDataFormatException(DataFormatParserErrorCode.INVALID_FORMAT);
        }

        // parsing Top-Level
        deviceInfo.setID(MessagePackUtil.<String> getObject(map, QRVer2Field.TopKey.ID.getKey()));
        deviceInfo.setAdmin(MessagePackUtil.<Boolean> getObject(map, QRVer2Field.TopKey.ADMIN.getKey()));

        // parsing Network-info
        Map<String, Value> networkInfoMap = MessagePackUtil.getObject(map, QRVer2Field.TopKey.NW.getKey());
        // parseNetwork can return fewer entries than there are sub-maps, because a P2P entry
        // marked not allowed is left out.
        List<ConnectionInfo> list = parseNetwork(networkInfoMap, deviceType);
        deviceInfo.setConnectionInfoList(list);

        // Example: an nw map holding only a P2P entry with allowed=false yields an empty list and
        // fails here with HAS_NO_NETWORK_INFO.
        if (list.isEmpty()) {
            RMLogger.e("parseTopLevel", "Invalid Format: connectionInfoList is empty");
            throw new IllegalDataFormatException(DataFormatParserErrorCode.HAS_NO_NETWORK_INFO);
        }

        // parsing Extend-info
        Map<String, Value> extendedInfoMap = MessagePackUtil.getObject(map, QRVer2Field.TopKey.EXT.getKey());
        // For non-MFP devices ext is optional and skipped when absent; for MFP its presence as a
        // key was already enforced by the required-key check.
        if (extendedInfoMap != null) {
            ExtendedInfo extended = parseExtended(extendedInfoMap, deviceType);
            deviceInfo.setExtendedInfo(extended);
        }

        return deviceInfo;
    }

    /**
     * <pre>
     * parsing the network data from the MessagePack structure to ConnectionInfo
     * </pre>
     * 
     * @param map
     *            MessagePack structure
     * @param deviceType
     *            DeviceType
     * @return ConnectionInfo list for connection information
     * @throws IllegalDataFormatException
     *             parse error
     */
    @Nonnull
    private List<ConnectionInfo> parseNetwork(@Nonnull Map<String, Value> map, @Nonnull DeviceInfo.DeviceType deviceType) throws IllegalDataFormatException {
        // Local connection first.
        List<ConnectionInfo> list = new ArrayList<ConnectionInfo>();

        // parsing Local-info
        Map<String, Value> localInfoMap = MessagePackUtil.getObject(map, QRVer2Field.NetworkTypeKey.LOCAL.getKey());
        // A missing local sub-map is not an error here; only an empty overall result is rejected,
        // by parseTopLevel.
        if (localInfoMap != null) {
            ConnectionInfo localConnection = parseLocal(localInfoMap, deviceType);
            list.add(localConnection);
        }

        // parsing P2P-info
        Map<String, Value> p2pInfoMap = MessagePackUtil.getObject(map, QRVer2Field.NetworkTypeKey.P2P.getKey());
        if (p2pInfoMap != null) {
            ConnectionInfo p2pConnection = parseP2P(p2pInfoMap, deviceType);
            // When allowed is false, parseP2P returns a partial entry carrying only the type and
            // flag, so it must not reach the list.
            if (p2pConnection.isAllowed()) {
                list.add(p2pConnection);
            }
        }

        return list;
    }

    /**
     * <pre>
     * parsing the local network data from the MessagePack structure to ConnectionInfo
     * </pre>
     * 
     * @param map
     *            MessagePack structure
     * @param deviceType
     *            DeviceType
     * @return ConnectionInfo for connection information
     * @throws IllegalDataFormatException
     *             parse error
     */
    @Nonnull
    private ConnectionInfo parseLocal(@Nonnull Map<String, Value> map, @Nonnull DeviceInfo.DeviceType deviceType) throws IllegalDataFormatException {
        ConnectionInfo connectionInfo = new ConnectionInfo();
        connectionInfo.setConnectionType(ConnectionInfo.ConnectionType.LOCAL_NETWORK);
        // Local connections are always allowed; only P2P entries carry an allowed flag.
        connectionInfo.setIsAllowed(true);

        // Local required Key
        List<String> requiredKeyList = this.getRequiredLocalKey(deviceType);
        // Only MFP data read from QR requires the IP key here; every other combination gets an
        // empty list, so the check always passes for them.
        if (!map.keySet().containsAll(requiredKeyList)) {
            RMLogger.e("parseLocal", "Invalid Format: Local key is missing");
            throw new IllegalDataFormatException(DataFormatParserErrorCode.INVALID_FORMAT);
        }

        // parsing Local-info
        String ipOrHost = parseToIpOrHost(map);
        Long tmpHttpPortNo = MessagePackUtil.<Long> getObject(map, QRVer2Field.NetworkInfoKey.HTTP.getKey());
        Long tmpHttpsPortNo = MessagePackUtil.<Long> getObject(map, QRVer2Field.NetworkInfoKey.HTTPS.getKey());
        Boolean tmpUseHttps = MessagePackUtil.<Boolean> getObject(map, QRVer2Field.NetworkInfoKey.SSL.getKey());

        try {
            NetworkInfo network;
            // QR data goes through NetworkInfo.create, whose IllegalArgumentException is caught
            // below and mapped to INVALID_FORMAT; BLE data only stores the value as a host name
            // without that step.
            if (mDataType == DataType.QR) {
                network = NetworkInfo.create(ipOrHost);
            } else { // BLE
                network = new NetworkInfo();
                network.setHostName(ipOrHost);
            }
            connectionInfo.setNetwork(network);

            // Example: http=8080 with no https and no ssl entries gives PortInfo.create(8080, 443,
            // false); any IllegalArgumentException from parseToPortNo or PortInfo.create becomes
            // INVALID_FORMAT.
            int httpPortNo = (tmpHttpPortNo != null) ? parseToPortNo(tmpHttpPortNo) : DEFAULT_HTTP_PORT;
            int httpsPortNo = (tmpHttpsPortNo != null) ? parseToPortNo(tmpHttpsPortNo) : DEFAULT_HTTPS_PORT;
            boolean useHttps = (tmpUseHttps != null) ? tmpUseHttps : DEFAULT_USE_HTTPS;
            connectionInfo.setPort(PortInfo.create(httpPortNo, httpsPortNo, useHttps));
        } catch (IllegalArgumentException e) {
            // Only IllegalArgumentException is translated here; its message goes to the log, and
            // the caller sees INVALID_FORMAT.
            RMLogger.e("parseLocal", "Invalid Format: " + e.getMessage());
            throw new IllegalDataFormatException(DataFormatParserErrorCode.INVALID_FORMAT);
        }

        return connectionInfo;
    }

    /**
     * <pre>
     * parsing the p2p network data from the MessagePack structure to ConnectionInfo
     * </pre>
     * 
     * @param map
     *            MessagePack structure
     * @param deviceType
     *            DeviceType
     * @return ConnectionInfo for connection information
     * @throws IllegalDataFormatException
     *             parse error
     */
    @Nonnull
    private ConnectionInfo parseP2P(@Nonnull Map<String, Value> map, @Nonnull DeviceInfo.DeviceType deviceType) throws IllegalDataFormatException {
        ConnectionInfo connectionInfo = new ConnectionInfo();
        connectionInfo.setConnectionType(ConnectionInfo.ConnectionType.DEVICE_DIRECT);

        // parsing Allowed info
        Boolean tmpAllowed = MessagePackUtil.<Boolean> getObject(map, QRVer2Field.NetworkInfoKey.ALLOWED.getKey());
        // A missing allowed flag counts as allowed.
        boolean allowed = (tmpAllowed != null) ? tmpAllowed : true;
        connectionInfo.setIsAllowed(allowed);
        // A disallowed entry returns without network, Wi-Fi or port data and skips the
        // required-key check; parseNetwork then drops it.
        if (!allowed) {
            return connectionInfo;
        }

        // P2P(AdHoc) required Key
        List<String> requiredKeyList = this.getRequiredP2PKey(deviceType);
        if (!map.keySet().containsAll(requiredKeyList)) {
            RMLogger.e("parseP2P", "Invalid Format: P2P key is missing");
            throw new IllegalDataFormatException(DataFormatParserErrorCode.INVALID_FORMAT);
        }

        // parsing P2P(AdHoc) info
        String ssid = MessagePackUtil.<String> getObject(map, QRVer2Field.NetworkInfoKey.SSID.getKey());
        String pw = MessagePackUtil.<String> getObject(map, QRVer2Field.NetworkInfoKey.PW.getKey());
        Long tmpEncryAlgID = MessagePackUtil.<Long> getObject(map, QRVer2Field.NetworkInfoKey.SEC.getKey());
        String ipOrHost = parseToIpOrHost(map);
        Long tmpHttpPortNo = MessagePackUtil.<Long> getObject(map, QRVer2Field.NetworkInfoKey.HTTP.getKey());
        Long tmpHttpsPortNo = MessagePackUtil.<Long> getObject(map, QRVer2Field.NetworkInfoKey.HTTPS.getKey());
        Boolean tmpUseHttps = MessagePackUtil.<Boolean> getObject(map, QRVer2Field.NetworkInfoKey.SSL.getKey());

        try {
            NetworkInfo network;
            // Same QR/BLE split as in parseLocal: only QR host values go through
            // NetworkInfo.create.
            if (mDataType == DataType.QR) {
                network = NetworkInfo.create(ipOrHost);
            } else { // BLE
                network = new NetworkInfo();
                network.setHostName(ipOrHost);
            }
            connectionInfo.setNetwork(network);

            // An absent sec entry means an unencrypted network (NONE); otherwise the numeric ID is
            // mapped by parseToEncryptionType.
            WiFiInfo.WiFiEncryptionType encryType =
                (tmpEncryAlgID != null) ? parseToEncryptionType(tmpEncryAlgID.longValue()) : WiFiInfo.WiFiEncryptionType.NONE;
            // Any IllegalArgumentException from WiFiInfo.create is reported as INVALID_FORMAT by
            // the catch below.
            connectionInfo.setWifi(WiFiInfo.create(ssid, encryType, pw));

            int httpPortNo = (tmpHttpPortNo != null) ? parseToPortNo(tmpHttpPortNo) : DEFAULT_HTTP_PORT;
            int httpsPortNo = (tmpHttpsPortNo != null) ? parseToPortNo(tmpHttpsPortNo) : DEFAULT_HTTPS_PORT;
            boolean useHttps = (tmpUseHttps != null) ? tmpUseHttps : DEFAULT_USE_HTTPS;
            connectionInfo.setPort(PortInfo.create(httpPortNo, httpsPortNo, useHttps));
        } catch (IllegalArgumentException e) {
            RMLogger.e("parseP2P", "Invalid Format: " + e.getMessage());
            throw new IllegalDataFormatException(DataFormatParserErrorCode.INVALID_FORMAT);
        }

        return connectionInfo;
    }

    /**
     * <pre>
     * parsing the extend data from the MessagePack structure to ExtendedInfo
     * </pre>
     * 
     * @param extMap
     *            MessagePack structure
     * @param deviceType
     *            DeviceType
     * @return ExtendedInfo for MFP information
     * @throws IllegalDataFormatException
     *             parse error
     */
    @Nonnull
    private ExtendedInfo parseExtended(@Nonnull Map<String, Value> extMap, @Nonnull DeviceInfo.DeviceType deviceType) throws IllegalDataFormatException {
        ExtendedInfo extendedInfo = new ExtendedInfo();

        // Extend required Key
        List<String> requiredKeyList = this.getRequiredExtKey(deviceType);
        // MFP from QR requires pdl; MFP from BLE requires pdl and port; other devices require no
        // ext keys.
        if (!extMap.keySet().containsAll(requiredKeyList)) {
            RMLogger.e("parseExtended", "Invalid Format: Extended key is missing");
            throw new IllegalDataFormatException(DataFormatParserErrorCode.INVALID_FORMAT);
        }

        // The key check only proves pdl exists, so for MFP the converted list must also be
        // non-empty, checked next.
        Value[] pdlArray = MessagePackUtil.<Value[]> getObject(extMap, QRVer2Field.ExtendedInfoKey.PDL.getKey());
        extendedInfo.setSupportedPDLTypeList(parseToPDLList(pdlArray));

        if ((deviceType == DeviceInfo.DeviceType.MFP) && (extendedInfo.getSupportedPDLTypeList().isEmpty())) {
            RMLogger.e("parseExtended", "Invalid Format: pdl is empty");
            throw new IllegalDataFormatException(DataFormatParserErrorCode.INVALID_FORMAT);
        }

        // A non-empty server port list is demanded only for MFP data from BLE; QR data and non-MFP
        // devices may end with an empty list.
        Value[] portArray = MessagePackUtil.<Value[]> getObject(extMap, QRVer2Field.ExtendedInfoKey.PORT.getKey());
        extendedInfo.setServerPortList(parseToServerPortList(portArray));

        if ((deviceType == DeviceInfo.DeviceType.MFP) && (mDataType == DataType.BLE) && (extendedInfo.getServerPortList().isEmpty())) {
            RMLogger.e("parseExtended", "Invalid Format: port is empty");
            throw new IllegalDataFormatException(DataFormatParserErrorCode.INVALID_FORMAT);
        }

        // The model name is optional and not validated.
        String modelName = MessagePackUtil.<String> getObject(extMap, QRVer2Field.ExtendedInfoKey.MDL.getKey());
        extendedInfo.setModelName(modelName);

        return extendedInfo;
    }

    /**
     * <pre>
     * getting the top-level required key list with QRVer2Field
     * </pre>
     * 
     * @param deviceType
     *            DeviceType
     * @return required key list
     */
    @Nonnull
    private List<String> getRequiredTopKey(@Nonnull DeviceInfo.DeviceType deviceType) {
        // Both branches return fixed-size lists from Arrays.asList, used only for containsAll.
        if (deviceType == DeviceInfo.DeviceType.MFP) {
            return Arrays.asList(
                QRVer2Field.TopKey.VER.getKey(),
                QRVer2Field.TopKey.TYPE.getKey(),
                QRVer2Field.TopKey.ADMIN.getKey(),
                QRVer2Field.TopKey.NW.getKey(),
                QRVer2Field.TopKey.EXT.getKey());
        } else {
            return Arrays.asList(
                QRVer2Field.TopKey.VER.getKey(),
                QRVer2Field.TopKey.TYPE.getKey(),
                QRVer2Field.TopKey.ADMIN.getKey(),
                QRVer2Field.TopKey.NW.getKey());
        }
    }

    /**
     * <pre>
     * getting the local network required key list with QRVer2Field
     * </pre>
     * 
     * @param deviceType
     *            DeviceType
     * @return required key list
     */
    @Nonnull
    private List<String> getRequiredLocalKey(@Nonnull DeviceInfo.DeviceType deviceType) {
        if (deviceType == DeviceInfo.DeviceType.MFP) {
            if (mDataType == DataType.QR) {
                return Arrays.asList(QRVer2Field.NetworkInfoKey.IP.getKey());
            } else {
                // containsAll on an empty list is always true, so BLE local entries have no
                // required keys.
                return Arrays.asList(new String[0]);
            }
        } else {
            // Non-MFP local entries likewise have no required keys.
            return Arrays.asList(new String[0]);
        }
    }

    /**
     * <pre>
     * getting the p2p(AdHoc) network required key list with QRVer2Field
     * </pre>
     *
     * @param deviceType
     *            DeviceType
     * @return required key list
     */
    @Nonnull
    private List<String> getRequiredP2PKey(@Nonnull DeviceInfo.DeviceType deviceType) {
        if (deviceType == DeviceInfo.DeviceType.MFP) {
            if (mDataType == DataType.QR) {
                return Arrays.asList(
                    QRVer2Field.NetworkInfoKey.SSID.getKey(),
                    QRVer2Field.NetworkInfoKey.PW.getKey(),
                    QRVer2Field.NetworkInfoKey.SEC.getKey(),
                    QRVer2Field.NetworkInfoKey.IP.getKey());
            } else {
                return Arrays.asList(
                    QRVer2Field.NetworkInfoKey.SSID.getKey(),
                    QRVer2Field.NetworkInfoKey.PW.getKey(),
                    QRVer2Field.NetworkInfoKey.SEC.getKey());
            }
        } else {
            // Non-MFP devices may omit pw, which lets open networks carry only ssid and sec.
            return Arrays.asList(
                QRVer2Field.NetworkInfoKey.SSID.getKey(),
                QRVer2Field.NetworkInfoKey.SEC.getKey());
        }
    }

    /**
     * <pre>
     * getting the extend required key list with QRVer2Field
     * </pre>
     * 
     * @param deviceType
     *            DeviceType
     * @return required key list
     */
    @Nonnull
    private List<String> getRequiredExtKey(@Nonnull DeviceInfo.DeviceType deviceType) {
        if (deviceType == DeviceInfo.DeviceType.MFP) {
            if (mDataType == DataType.QR) {
                return Arrays.asList(QRVer2Field.ExtendedInfoKey.PDL.getKey());
            } else { // BLE
                return Arrays.asList(
                    QRVer2Field.ExtendedInfoKey.PDL.getKey(),
                    QRVer2Field.ExtendedInfoKey.PORT.getKey());
            }
        } else {
            // Non-MFP devices have no required ext keys, so any ext map passes the key check.
            return Arrays.asList(new String[0]);
        }
    }
}
