/*
 * Shared helpers let version-specific subclasses turn QR or BLE payload fields into device,
 * connection, port, PDL and Wi-Fi values. Each subclass implements parse and calls these helpers
 * on the map, array or JSON pieces it extracts. The helpers keep no state. Null, empty or
 * unrecognised values generally lead to a logged fallback (an empty string, an empty list, port 0,
 * false or NONE) rather than a failure. Problems a subclass treats as fatal are reported through
 * IllegalDataFormatException carrying one of the error codes.
 */
package com.velralio.mobilesdk;

import android.text.TextUtils;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.msgpack.type.Value;

/**
 * QR or BLE data format parser.
 */
abstract class QRAndBLEDataFormatParser {

    /**
     * IllegalDataFormatException.
     */
    class IllegalDataFormatException extends Exception {

        /**
         * Set once by the constructor and only read back through getErrorCode, so a caller
         * catching the exception can branch on the reason.
         */
        private DataFormatParserErrorCode mErrorCode;

        /**
         * Constructor.
         * @param errorCode DataFormatParserErrorCode
         */
        IllegalDataFormatException(DataFormatParserErrorCode errorCode) {
            mErrorCode = errorCode;
        }

        /**
         * Get error code.
         * @return DataFormatParserErrorCode
         */
        DataFormatParserErrorCode getErrorCode() {
            return this.mErrorCode;
        }
    }

    /**
     * DataFormatParserErrorCode.
     */
    enum DataFormatParserErrorCode {
        INVALID_FORMAT, UNSUPPORTED_DEVICE, HAS_NO_NETWORK_INFO, HAS_ONLY_AD_HOC_NETWORK_INFO
    }

    /**
     * DataType.
     */
    enum DataType {
        /**
         * Identifies whether the payload came from a QR code or over BLE.
         */
        QR, BLE
    }

    /**
     * Each subclass converts the payload it was constructed with into a non-null DeviceInfo,
     * throwing IllegalDataFormatException when the data cannot be used.
     */
    @Nonnull
    abstract DeviceInfo parse() throws IllegalDataFormatException;

    /**
     * Parse ipaddress or hostname.
     * @param network network
     * @return ipaddress or hostname
     */
    @Nonnull
    protected String parseToIpOrHost(@Nullable Map<String, Value> network) {
        String methodName = "parseToIpOrHost";

        // "network" is null.
        if (network == null) {
            RMLogger.e(methodName, "network is null.");
            // A missing network map yields an empty string rather than null, to keep the @Nonnull
            // contract; callers must treat "" as having no address.
            return "";
        }

        // used Host, if host exists in "network".
        if (network.containsKey(QRVer2Field.NetworkInfoKey.HOST.getKey())) {
            // get host
            String host = (String) MessagePackUtil.getObject(network, QRVer2Field.NetworkInfoKey.HOST.getKey());
            // InetAddress
            InetAddress address = NetworkUtil.getInetAddressByName(host);
            // host is valid
            if (address != null && !TextUtils.isEmpty(address.getHostAddress())) {
                // A host name wins over the IP field, but only if it resolves to an address with a
                // non-empty textual form; otherwise control falls through to the IP key.
                RMLogger.i(methodName, "use host name.");
                RMLogger.d(methodName, "host name : " + host);
                return host;
            }
        }

        // used IP, if ip exists in "network".
        if (network.containsKey(QRVer2Field.NetworkInfoKey.IP.getKey())) {
            // get ip
            Long dwIp = (Long) MessagePackUtil.getObject(network, QRVer2Field.NetworkInfoKey.IP.getKey());
            // InetAddress
            InetAddress address = NetworkUtil.getInetAddressByByteOrder(dwIp);
            // The IP entry is a Long in network byte order. It is turned into an InetAddress, and
            // its textual address is returned, not a host name.
            if (address != null) {
                RMLogger.d(methodName, "network byte order : " + address.getHostAddress());
                return address.getHostAddress();
            }
        }

        RMLogger.e(methodName, "no ip and host key.");
        return "";
    }

    /**
     * Parse port number.
     * @param portObj port Object
     * @return port number
     */
    protected int parseToPortNo(@Nullable Long portObj) {
        String methodName = "parseToPortNo";

        Integer portNo = null;
        if (portObj != null) {
            // The Long must fit an int, because Integer.valueOf on its decimal text throws
            // NumberFormatException for larger magnitudes, and this method does not catch it.
            portNo = Integer.valueOf(portObj.toString());
        }

        // 0 ~ 65535
        int port = 0;
        if (portNo != null) {
            // Masking keeps the low 16 bits, so the result lies in 0..65535. For example, 70000
            // (0x11170) becomes 4464 (0x1170), -1 becomes 65535, and a null input stays 0.
            port = portNo & 0x0000FFFF;
        }
        RMLogger.i(methodName, "port number : " + port);
        return port;
    }

    /**
     * Parse supported pdl list.
     * @param pdlListValue Value[]
     * @return List of PDLType
     */
    @Nonnull
    protected List<ExtendedInfo.PDLType> parseToPDLList(@Nullable Value[] pdlListValue) {
        String methodName = "parseToPDLList";

        if (pdlListValue == null || pdlListValue.length == 0) {
            RMLogger.e(methodName, "pdlListValue is empty.");
            return new ArrayList<>();
        }

        List<ExtendedInfo.PDLType> pdls = new ArrayList<>();
        for (Value pdlValue : pdlListValue) {
            Long pdl = (Long) MessagePackUtil.getObject(pdlValue);
            // Each element is a numeric code mapped by ordinalOf. Codes with no matching PDLType
            // come back null and are dropped, so the result can be shorter than the input.
            ExtendedInfo.PDLType mappedPDLType = ExtendedInfo.PDLType.ordinalOf(pdl);
            if (mappedPDLType != null) {
                pdls.add(mappedPDLType);
            }
        }
        RMLogger.i(methodName, "pdl list : " + pdls);
        return pdls;
    }

    /**
     * Parse server port list.
     * @param serverPortListValue serverPortListValue
     * @return List of server port info
     */
    @Nonnull
    protected List<Integer> parseToServerPortList(@Nullable Value[] serverPortListValue) {
        String methodName = "parseToServerPortList";

        if (serverPortListValue == null || serverPortListValue.length == 0) {
            RMLogger.e(methodName, "serverPortListValue is empty.");
            return new ArrayList<>();
        }

        List<Integer> serverPorts = new ArrayList<>();
        for (Value serverValue : serverPortListValue) {
            Long port = (Long) MessagePackUtil.getObject(serverValue);
            // Every element goes through parseToPortNo, so out-of-range values are masked into
            // 0..65535 and an element read as null becomes 0. No entry is skipped, so positions
            // match the input.
            int portNo = parseToPortNo(port);
            serverPorts.add(portNo);
        }
        RMLogger.i(methodName, "server port list : " + serverPorts);
        return serverPorts;
    }

    /**
     * Parse to PDLType list.
     *
     * @param id id part in format ver1.
     * @return list of PDLType array
     */
    @Nonnull
    protected List<ExtendedInfo.PDLType> parseToPDLTypeList(@Nullable JSONObject id) {
        String methodName = "parseToPDLTypeList";

        // PDL array.
        JSONArray pdlArray = JSONUtil.getArray(id, QRVer1Field.Key.PDL.getKey());
        // When no PDL array is obtained, the result is an empty list, logged only as a warning.
        if (pdlArray == null) {
            RMLogger.w(methodName, "pdlArray is null.");
            return new ArrayList<>();
        }

        // check length.
        int length = pdlArray.length();
        if (length == 0) {
            RMLogger.w(methodName, "pdlArray is empty.");
            return new ArrayList<>();
        }

        List<ExtendedInfo.PDLType> pdls = new ArrayList<>();
        for (int index = 0; index < length; index++) {
            String pdlType = (String) JSONUtil.get(pdlArray, index);
            ExtendedInfo.PDLType mappedPDLType = null;
            // Names must match enum constant names exactly, case included. The null check avoids
            // valueOf throwing on null, and an unknown name is logged and skipped instead of
            // aborting the list.
            if (pdlType != null) {
                try {
                    mappedPDLType = ExtendedInfo.PDLType.valueOf(pdlType);
                } catch (IllegalArgumentException e) {
                    RMLogger.w(methodName, "unknown pdl type : " + pdlType);
                }
            }

            if (mappedPDLType != null) {
                pdls.add(mappedPDLType);
            }
        }
        RMLogger.i(methodName, "pdl type list : " + pdls);
        return pdls;
    }

    /**
     * Parse to boolean.(use in format ver1)
     * @param numStr "0" or "1"
     * @return boolean
     */
    protected boolean parseToBoolean(@Nullable String numStr) {
        // Only the exact string "1" is true; null, "0", " 1" and "true" all give false.
        return "1".equals(numStr);
    }

    /**
     * Parse to encryption type.
     * @param numStr "string decimal"
     * @return WiFiEncryptionType
     */
    @Nonnull
    protected WiFiInfo.WiFiEncryptionType parseToEncryptionType(@Nullable String numStr) {
        String methodName = "parseToEncryptionType";

        try {
            long num = NumberUtil.convertDecStringToNumber(numStr);
            return parseToEncryptionType(num);
        } catch (NumberFormatException e) {
            RMLogger.w(methodName, "NumberFormatException", e);
            // A string that cannot be read as a decimal number falls back to NONE, the same result
            // as an unknown code.
            return WiFiInfo.WiFiEncryptionType.NONE;
        }
    }

    /**
     * Parse to encryption type.
     * @param num encryption number
     * @return WiFiEncryptionType
     */
    @Nonnull
    protected WiFiInfo.WiFiEncryptionType parseToEncryptionType(long num) {
        String methodName = "parseToEncryptionType";

        // conversion table
        Map<Long, WiFiInfo.WiFiEncryptionType> conversionTable = new HashMap<Long, WiFiInfo.WiFiEncryptionType>() {
            {
                put(0L, WiFiInfo.WiFiEncryptionType.NONE);
                put(1L, WiFiInfo.WiFiEncryptionType.WEP);
                put(2L, WiFiInfo.WiFiEncryptionType.WPA);
            }
        };

        WiFiInfo.WiFiEncryptionType encryptionType = WiFiInfo.WiFiEncryptionType.NONE;
        if (conversionTable.containsKey(num)) {
            encryptionType = conversionTable.get(num);
        }
        RMLogger.d(methodName, "encryption type : " + encryptionType);
        return encryptionType;
    }
}
