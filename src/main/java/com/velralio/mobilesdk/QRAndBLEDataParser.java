/*
 * Works out which format a decrypted QR or BLE payload uses and hands it to the matching format
 * parser, then reports the resulting DeviceInfo or an error code through publishComplete or
 * publishError. The public entry parse() runs the work on a single worker thread. getVersion first
 * tries MessagePack and reads its version number; only if that fails does it try JSON, where the
 * keys present decide the version. The map or JSON object it builds is kept in fields that
 * createDataFormatParser reads later, so getVersion must run first. FUTURE and UNKNOWN versions
 * stop with an error before any format parser is built.
 */
package com.velralio.mobilesdk;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.json.JSONObject;
import org.msgpack.type.Value;

class QRAndBLEDataParser extends DeviceInfoParser {

    private static final String TAG = "QRAndBLEDataParser";
    /**
     * Highest numeric version this parser accepts. codeOf treats any larger code as FUTURE, so a
     * payload with version 5 gets FUTURE_VERSION rather than INVALID_FORMAT.
     */
    private static final Version CURRENT_VERSION = Version._4;
    /**
     * Set by the QR or BLE factory method. Only the parser for versions 2 and 4 receives it.
     */
    private QRAndBLEDataFormatParser.DataType mDataType;
    /**
     * Set by getVersion. When it is non-null, the JSON route is skipped and mJSONObject is left as
     * it was.
     */
    private Map<String, Value> mMessagePackMap;
    private JSONObject mJSONObject;

    private QRAndBLEDataParser(@Nullable ParseHandler parseHandler, @Nullable DeviceInfoRawData readData,
                               @Nonnull QRAndBLEDataFormatParser.DataType dataType) {
        super(parseHandler, readData);

        mDataType = dataType;
        RMLogger.i(TAG, "DataType : " + dataType);
    }

    @Nonnull
    static QRAndBLEDataParser createForQR(@Nullable ParseHandler parseHandler, @Nullable DeviceInfoRawData readData) {
        return new QRAndBLEDataParser(parseHandler, readData, QRAndBLEDataFormatParser.DataType.QR);
    }

    @Nonnull
    static QRAndBLEDataParser createForBLE(@Nullable ParseHandler parseHandler, @Nullable DeviceInfoRawData readData) {
        return new QRAndBLEDataParser(parseHandler, readData, QRAndBLEDataFormatParser.DataType.BLE);
    }

    @Override
    void parse() {
        // A new executor is made on each call. Calling shutdown right after submit still lets the
        // queued task run, and the thread ends once it finishes. Results are therefore published
        // from this worker thread, not from the caller's thread.
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    Version version = getVersion();
                    parse(version);
                } catch (RuntimeException e) {
                    RMLogger.e("parse", "catch RuntimeException", e);
                    publishError(DeviceInfoParser.ParseErrorCode.INVALID_FORMAT);
                }
            }
        });
        executorService.shutdown();
    }

    @Nonnull
    private Version getVersion() {
        mMessagePackMap = parseToMessagePackMap();
        if (mMessagePackMap != null) {
            Long ver = (Long)MessagePackUtil.getObject(mMessagePackMap, QRVer2Field.TopKey.VER.getKey());
            // Once a MessagePack map exists, JSON is never tried. A missing version key gives
            // UNKNOWN, version 3 gives _3, and version 9 gives FUTURE.
            return ver != null ? Version.codeOf(ver) : Version.UNKNOWN;
        }

        mJSONObject = parseToJSONObject();
        if(mJSONObject != null) {
            // The ID key is checked before the Function key, so a JSON payload holding both is
            // treated as version 1.
            if (JSONUtil.has(mJSONObject, QRVer1Field.Key.ID.getKey())  ) {
                RMLogger.i("getVersion", "version : " + Version._1.name());
                return Version._1;
            }

            if (JSONUtil.has(mJSONObject, QRIWBField.Key.FUNCTION.getKey())) {
                RMLogger.i("getVersion", "version : " + Version.IWB.name());
                return Version.IWB;
            }
        }

        RMLogger.i("getVersion", "version : " + Version.UNKNOWN.name());
        return Version.UNKNOWN;
    }

    private void parse(final @Nonnull Version version) {
        RMLogger.i("parse", "Format version : " + version);
        // FUTURE maps to FUTURE_VERSION and UNKNOWN maps to INVALID_FORMAT. Every other version
        // maps to null and goes on to a format parser.
        DeviceInfoParser.ParseErrorCode parseErrorCode = getErrorCode(version);
        if (parseErrorCode != null) {
            publishError(parseErrorCode);
            return;
        }

        try {
            QRAndBLEDataFormatParser dataFormatParser = createDataFormatParser(version);

            // Only FUTURE and UNKNOWN leave this null, and both have already returned above with
            // an error.
            if (dataFormatParser != null) {
                DeviceInfo info = dataFormatParser.parse();
                RMLogger.i("parse", "DeviceInfo : " + info.toString());
                publishComplete(info);
            }
        } catch (QRAndBLEDataFormatParser.IllegalDataFormatException e) {
            RMLogger.e("parse", "catch QRAndBLEDataFormatParser.IllegalDataFormatException", e);
            QRAndBLEDataFormatParser.DataFormatParserErrorCode errorCode = e.getErrorCode();
            // The format parser's own error code is translated into this class's error code before
            // it is published.
            publishError(getErrorCode(errorCode));
        }
    }

    @Nullable
    private QRAndBLEDataFormatParser createDataFormatParser(@Nonnull Version version) {
        QRAndBLEDataFormatParser dataFormatParser = null;
        switch (version) {
            case _1:
                // Version 1 and IWB read the JSON object, while versions 2, 3 and 4 read the
                // MessagePack map. Each reads the one field getVersion filled.
                dataFormatParser = new QRAndBLEDataFormatVer1Parser(mJSONObject);
                break;

            case _2:
            case _4:
                // Versions 2 and 4 share one parser, which also needs to know whether the data
                // came from QR or BLE.
                dataFormatParser = new QRAndBLEDataFormatVer2Parser(mMessagePackMap, mDataType);
                break;

            case _3:
                dataFormatParser = new QRAndBLEDataFormatVer3Parser(mMessagePackMap);
                break;

            case IWB:
                dataFormatParser = new QRAndBLEDataFormatIWBParser(mJSONObject);
                break;

            case FUTURE:
            case UNKNOWN:
                break;
        }
        return dataFormatParser;
    }

    /**
     * Returns null when there is no raw data or no decrypted bytes. Otherwise it returns whatever
     * MessagePackUtil builds, and getVersion treats a null result as "not MessagePack".
     */
    private Map<String, Value> parseToMessagePackMap() {
        if (mReadData == null) {
            RMLogger.e("parseToMessagePackMap", "mReadData is null.");
            return null;
        }

        byte[] decryptedData = mReadData.getDecryptedData();
        if (decryptedData == null) {
            RMLogger.e("parseToMessagePackMap", "getDecryptedData is null.");
            return null;
        }
        return MessagePackUtil.createMessagePackMap(decryptedData);
    }

    /**
     * Same null rules as parseToMessagePackMap, but the bytes are read as JSON.
     */
    private JSONObject parseToJSONObject() {
        if (mReadData == null) {
            RMLogger.e("parseToJSONObject", "mReadData is null.");
            return null;
        }

        byte[] decryptedData = mReadData.getDecryptedData();
        if (decryptedData == null) {
            RMLogger.e("parseToJSONObject", "getDecryptedData is null.");
            return null;
        }
        return JSONUtil.create(decryptedData);
    }

    @Nullable
    private DeviceInfoParser.ParseErrorCode getErrorCode(@Nonnull Version version) {
        // The map is rebuilt on every call. A version with no entry returns null, which parse
        // takes to mean "no error".
        Map<Version, DeviceInfoParser.ParseErrorCode> errorCodeMap =
                new HashMap<Version, DeviceInfoParser.ParseErrorCode>() {
                    {
                        put(Version.FUTURE, DeviceInfoParser.ParseErrorCode.FUTURE_VERSION);
                        put(Version.UNKNOWN, DeviceInfoParser.ParseErrorCode.INVALID_FORMAT);
                    }
                };
        return errorCodeMap.get(version);
    }

    @Nonnull
    private DeviceInfoParser.ParseErrorCode getErrorCode(@Nonnull QRAndBLEDataFormatParser.DataFormatParserErrorCode errorCode) {
        Map<QRAndBLEDataFormatParser.DataFormatParserErrorCode, DeviceInfoParser.ParseErrorCode> errorCodeMap =
                new HashMap<QRAndBLEDataFormatParser.DataFormatParserErrorCode, DeviceInfoParser.ParseErrorCode>() {
                    {
                        put(QRAndBLEDataFormatParser.DataFormatParserErrorCode.INVALID_FORMAT, DeviceInfoParser.ParseErrorCode.INVALID_FORMAT);
                        put(QRAndBLEDataFormatParser.DataFormatParserErrorCode.UNSUPPORTED_DEVICE, DeviceInfoParser.ParseErrorCode.UNSUPPORTED_DEVICE);
                        put(QRAndBLEDataFormatParser.DataFormatParserErrorCode.HAS_NO_NETWORK_INFO, DeviceInfoParser.ParseErrorCode.HAS_NO_NETWORK_INFO);
                        put(QRAndBLEDataFormatParser.DataFormatParserErrorCode.HAS_ONLY_AD_HOC_NETWORK_INFO, DeviceInfoParser.ParseErrorCode.HAS_ONLY_AD_HOC_NETWORK_INFO);
                    }
                };
        // Any format-parser code not listed here falls back to INVALID_FORMAT, so the result is
        // never null.
        return errorCodeMap.containsKey(errorCode) ? errorCodeMap.get(errorCode) : DeviceInfoParser.ParseErrorCode.INVALID_FORMAT;
    }

    enum Version {
        /**
         * Only _1 to _4 carry positive codes, which match the version numbers stored in
         * MessagePack payloads.
         */
        _1(1), _2(2), _3(3), _4(4), IWB(-1), FUTURE(-1), UNKNOWN(-1);
        private final long mCode;

        Version(long code) {
            this.mCode = code;
        }

        static Version codeOf(long code) {
            // Checked before the lookup loop, so any code above CURRENT_VERSION (for example 7
            // when the current version is 4) becomes FUTURE.
            if (code > CURRENT_VERSION.mCode) {
                RMLogger.i("codeOf", "version : " + Version.FUTURE.name() + ", code : " +  code);
                return FUTURE;
            }
            for (Version version : Version.values()) {
                if (code == version.mCode) {
                    RMLogger.i("codeOf", "version : " + version.name());
                    return version;
                }
            }
            // Reached for codes at or below the current version that no constant carries, such as
            // 0.
            RMLogger.i("codeOf", "version : " + Version.UNKNOWN.name());
            return UNKNOWN;
        }
    }
}
