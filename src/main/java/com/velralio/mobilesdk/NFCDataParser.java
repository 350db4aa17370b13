/*
 * Turns the decrypted bytes of an NFC device record into a DeviceInfo. parse() first reads the
 * version text that follows the FORMAT field and hands control to that version's parse on a
 * background thread. parseToDeviceInfo then slices the whole payload into one byte array per field
 * of that version (mDataList) and builds connection and extended info from it. mVersion must be
 * set before parseToDeviceInfo runs, and every getData call relies on mDataList being filled in
 * the same field order that ordinal(mVersion) indexes. Runtime failures inside the background task
 * are reported as INVALID_FORMAT.
 */
package com.velralio.mobilesdk;

import android.text.TextUtils;
import android.util.SparseArray;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.Nonnull;

class NFCDataParser extends DeviceInfoParser {

    private NFCVersionDeviceInfo mVersion;
    private ArrayList<byte[]> mDataList;

    NFCDataParser(ParseHandler handler, DeviceInfoRawData readData) {
        super(handler, readData);
    }

    @Override
    void parse() {

        // A new single-thread executor is created on each call, and parse() itself returns at
        // once. shutdown lets the submitted task finish and then releases the thread.
        ExecutorService executer = Executors.newSingleThreadExecutor();
        executer.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    mVersion = getVersion();
                    mVersion.parse(NFCDataParser.this);
                } catch (RuntimeException e) {
                    RMLogger.e("parse", "catch RuntimeException", e);
                    publishError(DeviceInfoParser.ParseErrorCode.INVALID_FORMAT);
                }
            }
        });
        executer.shutdown();
    }

    DeviceInfo parseToDeviceInfo() {

        // キャッシュったデータから必要なデータを取得して DeviceInfo を作成する

        if (!parseToDataList()) {
            RMLogger.e("parseToDeviceInfo", "failed to parseToDataList.");
            return null;
        }

        DeviceInfo deviceInfo = new DeviceInfo();
        String typeStr = getData(NFCFieldDeviceInfo.DEVICE_TYPE);
        DeviceInfo.DeviceType deviceType = DeviceInfo.DeviceType.nameOf(typeStr);
        deviceInfo.setDeviceType(deviceType);
        // Without a device type nothing else is filled in, so the returned object carries only the
        // null type.
        if (null == deviceType) {
            // DeviceType が取得できないのでこれ以降デバイス情報を生成できない
            RMLogger.e("parseToDeviceInfo", "deviceType is null.");
            return deviceInfo;
        }

        // Versions with host addresses get an ID and host names but no extended info. The other
        // versions get SERVER_INFO ports through parseToExtendedInfo instead.
        if (mVersion.hasHostAddress()) {
            deviceInfo.setID(getData(NFCFieldDeviceInfo.DEVICE_ID));
        }

        ArrayList<ConnectionInfo> connectionInfoList = new ArrayList<>();

        ConnectionInfo localNetworkInfo = parseToLocalConnection();
        if (localNetworkInfo != null) {
            connectionInfoList.add(localNetworkInfo);
        }

        // This is null when WiFi Direct is disabled, and then the list holds only the local
        // connection.
        ConnectionInfo deviceDirectInfo = parseToDirectConnection();
        if (deviceDirectInfo != null) {
            connectionInfoList.add(deviceDirectInfo);
        }

        deviceInfo.setConnectionInfoList(connectionInfoList);

        deviceInfo.setExtendedInfo(parseToExtendedInfo());

        return deviceInfo;
    }

    private boolean parseToDataList() {

        byte[] data = mReadData.getDecryptedData();
        RMLogger.i("parseToDataList", "decrypted data length : " + data.length);

        mDataList = new ArrayList<>();
        // Fields are cut back to back from offset 0. With sizes 2, 4 and 1 they take bytes [0,2),
        // [2,6) and [6,7), and bytes after the last field are ignored.
        int dataPosition = 0;
        try {
            NFCFieldDeviceInfo[] fields = NFCFieldDeviceInfo.values(mVersion);
            RMLogger.i("parseToDataList", "data version : " + mVersion.name() + ", field list size : " + fields.length);

            for (NFCFieldDeviceInfo field : fields) {
                RMLogger.i("parseToDataList", "parse field : " + field);

                // copyOfRange zero-pads a field that runs past the end of the data and throws only
                // when a field starts beyond it. A short payload therefore fails at the first such
                // field, and earlier partial fields keep their padding zeros.
                byte[] parsedData = Arrays.copyOfRange(data,
                        dataPosition,
                        dataPosition + field.getSize());

                // parsedData.length equals the field size, even for padded fields.
                dataPosition += parsedData.length;

                mDataList.add(parsedData);
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            RMLogger.e("parseToDataList", "parse data position : " + dataPosition + ", data list size : " + mDataList.size());
            RMLogger.e("parseToDataList", "parsed data : " + getParsedDataListLog(mDataList));
            RMLogger.e("parseToDataList", "ArrayIndexOutOfBoundsException.", e);
            return false;
        }

        RMLogger.d("parseToDataList", "parse succeeded : " + getParsedDataListLog(mDataList));
        return true;
    }

    @Nonnull
    private Map<String, List<String>> getParsedDataListLog(@Nonnull List<byte[]> dataList) {

        Map<String, List<String>> logData = new HashMap<>();

        List<String> stringLog = new ArrayList<>();
        for (byte[] rawData : dataList) {
            // This uses the platform default charset, unlike getData, which uses the read data's
            // charset.
            stringLog.add(new String(rawData).trim());
        }
        logData.put("String Data", stringLog);

        List<String> byteLog = new ArrayList<>();
        for (byte[] rawData : dataList) {
            byteLog.add(TextUtil.byteToHex(rawData));
        }
        logData.put("Byte Data", byteLog);

        return logData;
    }

    private NFCVersionDeviceInfo getVersion() {

        if (mReadData == null) {
            RMLogger.e("getVersion", "mReadData is null.");
            return NFCVersionDeviceInfo.UNKNOWN;
        }

        byte[] data = mReadData.getDecryptedData();
        if (data == null) {
            RMLogger.e("getVersion", "getDecryptedData is null.");
            return NFCVersionDeviceInfo.UNKNOWN;
        }

        // The version text sits right after FORMAT: if FORMAT were 2 bytes and VERSION 2 bytes,
        // bytes 2 and 3 are read. trim drops padding spaces and NUL bytes before the lookup.
        byte[] rawData = Arrays.copyOfRange(data, NFCFieldDeviceInfo.FORMAT.getSize(), NFCFieldDeviceInfo.FORMAT.getSize() + NFCFieldDeviceInfo.VERSION.getSize());

        String version = new String(rawData, mReadData.getCharset()).trim();

        NFCVersionDeviceInfo codeOf = NFCVersionDeviceInfo.codeOf(version);

        return codeOf;
    }

    private ConnectionInfo parseToLocalConnection() {

        ConnectionInfo info = new ConnectionInfo();
        info.setConnectionType(ConnectionInfo.ConnectionType.LOCAL_NETWORK);
        info.setIsAllowed(true);

        NetworkInfo networkInfo = new NetworkInfo();
        String hostName = "";
        // Versions without host addresses leave the host name as an empty string, and a blank
        // field yields null from parseToHostName.
        if (mVersion.hasHostAddress()) {
            hostName = parseToHostName(getData(NFCFieldDeviceInfo.OFFICE_HOST_NAME));
        }
        networkInfo.setHostName(hostName);
        info.setNetwork(networkInfo);

        String sslStr = getData(NFCFieldDeviceInfo.SSL);
        boolean ssl = parseToBoolean(sslStr);
        // The local connection takes only the SSL flag; explicit port numbers are read only for
        // the direct connection.
        info.setPort(PortInfo.create(ssl));

        return info;
    }

    private ConnectionInfo parseToDirectConnection() {

        String isEnabledStr = getData(NFCFieldDeviceInfo.ENABLED_WIFI_DIRECT);
        boolean isEnabled = parseToBoolean(isEnabledStr);
        if (!isEnabled) {
            return null;
        }

        ConnectionInfo info = new ConnectionInfo();
        info.setConnectionType(ConnectionInfo.ConnectionType.DEVICE_DIRECT);
        info.setIsAllowed(true);
        if (!info.isAllowed()) {
            return info;
        }

        NetworkInfo networkInfo = new NetworkInfo();
        String hostName = "";
        if (mVersion.hasHostAddress()) {
            hostName = parseToHostName(getData(NFCFieldDeviceInfo.DIRECT_IP_ADDRESS));
        }
        networkInfo.setHostName(hostName);
        info.setNetwork(networkInfo);

        String sslStr = getData(NFCFieldDeviceInfo.SSL);
        boolean ssl = parseToBoolean(sslStr);
        String httpPortStr = getData(NFCFieldDeviceInfo.HTTP_PORT);
        int httpPortNo = parseToPortNo(httpPortStr);
        String httpsPortStr = getData(NFCFieldDeviceInfo.HTTPS_PORT);
        int httpsPortNo = parseToPortNo(httpsPortStr);
        info.setPort(PortInfo.create(httpPortNo, httpsPortNo, ssl));

        WiFiInfo wifiInfo = new WiFiInfo();
        String wifiEncryptionStr = getData(NFCFieldDeviceInfo.ENCRYPTION_TYPE);
        wifiInfo.setEncryptionType(parseToEncryptionType(wifiEncryptionStr));
        wifiInfo.setPassword(getData(NFCFieldDeviceInfo.PASS));
        wifiInfo.setSsid(getData(NFCFieldDeviceInfo.SSID));
        info.setWifi(wifiInfo);

        return info;
    }

    private ExtendedInfo parseToExtendedInfo() {
        if (mVersion.hasHostAddress()) {
            RMLogger.i("parseToExtendedInfo", "has host address.");
            return null;
        }

        byte[] rawData = getByteData(NFCFieldDeviceInfo.SERVER_INFO);
        ArrayList<Integer> portList = new ArrayList<>();
        int maxPortCount = 3;
        // SERVER_INFO holds up to three ports as consecutive 2-byte big-endian values, and zero
        // entries are skipped. Bytes 1F 90 00 00 01 BB therefore give [8080, 443].
        for (int i = 0, pos = 0; i < maxPortCount; ++i) {
            byte[] portData = Arrays.copyOfRange(rawData, pos, pos + 2);
            pos += portData.length;
            int portNo = parseToServerPortNo(portData);
            if (portNo > 0) {
                portList.add(portNo);
            }
        }

        ExtendedInfo info = new ExtendedInfo();
        info.setServerPortList(portList);

        return info;
    }

    private String getData(NFCFieldDeviceInfo deviceInfo) {
        return new String(getByteData(deviceInfo), mReadData.getCharset()).trim();
    }

    private byte[] getByteData(NFCFieldDeviceInfo deviceInfo) {
        // The index must point into mDataList as built from values(mVersion). Calling this before
        // parseToDataList has run throws on the null list.
        byte[] rawData = mDataList.get(deviceInfo.ordinal(mVersion));
        return rawData;
    }

    private boolean parseToBoolean(String booleanStr) {
        // Flags are decimal text, and any non-zero value means true. Non-numeric text throws
        // NumberFormatException.
        int integer = Integer.parseInt(booleanStr);
        return integer != 0;
    }

    private int parseToPortNo(String portStr) {
        return NumberUtil.convertHexStringToNumber(portStr);
    }

    private int parseToServerPortNo(byte[] portByte) {
        // getShort is signed, so the mask maps the result back to 0..65535; FF FF gives 65535
        // instead of -1.
        return ByteBuffer.wrap(portByte).getShort() & 0xffff;
    }

    private WiFiInfo.WiFiEncryptionType parseToEncryptionType(String encryptStr) {
        int number = Integer.parseInt(encryptStr);
        RMLogger.i("parseToEncryptionType", "number : " + number);

        // Codes 1, 2 and 3 map to NONE, WEP and WPA, and any other number returns null from
        // SparseArray.get.
        SparseArray<WiFiInfo.WiFiEncryptionType> typeList = new SparseArray<WiFiInfo.WiFiEncryptionType>() {{
            put(1, WiFiInfo.WiFiEncryptionType.NONE);
            put(2, WiFiInfo.WiFiEncryptionType.WEP);
            put(3, WiFiInfo.WiFiEncryptionType.WPA);
        }};

        return typeList.get(number);
    }

    private String parseToHostName(String hostNameStr) {
        // ホスト名と IP アドレスを区別する情報がないため、16進数表記の IP アドレスか否かで判別する

        if (TextUtils.isEmpty(hostNameStr)) {
            RMLogger.e("parseToHostName", "data is empty.");
            return null;
        }

        String[] hexArray = hostNameStr.split("\\.");
        int size = hexArray.length;
        // Eleven characters is the longest dotted form of four two-digit hex parts, as in
        // C0.A8.01.0A. Longer text, or a part count other than four, is kept as a host name. split
        // drops trailing empty parts, so "a.b.c." counts as three.
        if (hostNameStr.length() > 11 || size != 4) {
            // 元データが長すぎオクテット数が一致しないのでホスト名とする
            RMLogger.i("parseToHostName", "data is host name.");
            return hostNameStr;
        }

        StringBuilder hostNameTemp = new StringBuilder();
        for (int i = 0; i < size; ++i) {
            // Each part goes through convertHexStringToDecString. If any part gives an empty
            // result, the whole text is treated as a host name; otherwise the results are joined
            // with dots.
            String decStr = NumberUtil.convertHexStringToDecString(hexArray[i]);
            if (TextUtils.isEmpty(decStr)) {
                // データ長はあってるが hex -> dec に変換できなかったのでホスト名とする
                RMLogger.i("parseToHostName", "data is host name.");
                return hostNameStr;
            }
            hostNameTemp.append(decStr);
            if (i < size - 1) {
                hostNameTemp.append(".");
            }
        }

        return hostNameTemp.toString();
    }

}
