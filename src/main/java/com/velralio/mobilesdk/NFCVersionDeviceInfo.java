/*
 * Maps the version code found in device-info data to a parsing behavior, and drives the checks
 * that decide whether parsing completes or reports an error. codeOf turns a code string into a
 * constant, and parse on that constant reports exactly one outcome through the NFCDataParser,
 * either an error code or the finished DeviceInfo. Versions 001 to 003 share the default parse,
 * while 000, FUTURE and UNKNOWN override it to report an error at once. Version 003 is the current
 * read version, 002 is the one written, and from 003 on the data must carry extended server port
 * info.
 */
package com.velralio.mobilesdk;

import javax.annotation.Nonnull;

/**
 * This enum class defines the version variety and version specific parsing process of device information.
 */
enum NFCVersionDeviceInfo {

    /**
     * Version 000.
     */
    _000("000", 0) {
        @Override
        void parse(@Nonnull NFCDataParser nfcDataParser) {
            nfcDataParser.publishError(DeviceInfoParser.ParseErrorCode.OLD_VERSION);
        }
    },
    /**
     * Version 001.
     */
    _001("001", 1),
    /**
     * Version 002.
     */
    _002("002", 2),
    /**
     * Version 003.
     */
    _003("003", 3),
    /**
     * Future version.
     */
    FUTURE("", -1) {
        @Override
        void parse(@Nonnull NFCDataParser nfcDataParser) {
            nfcDataParser.publishError(DeviceInfoParser.ParseErrorCode.FUTURE_VERSION);
        }
    },
    /**
     * Unknown version.
     */
    UNKNOWN("", -1) {
        @Override
        void parse(@Nonnull NFCDataParser nfcDataParser) {
            nfcDataParser.publishError(DeviceInfoParser.ParseErrorCode.INVALID_FORMAT);
        }
    };
    /**
     * mCodeStr is matched against the code string in codeOf. mCode is compared numerically for the
     * future check and in hasHostAddress, and it is -1 for FUTURE and UNKNOWN.
     */
    private final String mCodeStr;
    private final int mCode;

    private NFCVersionDeviceInfo(@Nonnull String codeStr, int code) {
        mCodeStr = codeStr;
        mCode = code;
    }

    /**
     * Checks for a future version first, then for an exact string match. Examples: "004" is
     * numerically greater than 3 and gives FUTURE; "02" passes the numeric check but matches no
     * code string and gives UNKNOWN; text that makes the conversion throw NumberFormatException
     * gives UNKNOWN.
     */
    @Nonnull
    static NFCVersionDeviceInfo codeOf(@Nonnull String code) {
        NFCVersionDeviceInfo result;
        try {
            if (NumberUtil.convertDecStringToNumber(code) > getCurrentVersion().mCode) {
                return FUTURE;
            }
        } catch (NumberFormatException e) {
            RMLogger.w("codeOf", "catch NumberFormatException", e);
            return UNKNOWN;
        }
        result = UNKNOWN;
        for (NFCVersionDeviceInfo version : NFCVersionDeviceInfo.values()) {
            if (version.mCodeStr.equals(code)) {
                result = version;
            }
        }
        return result;
    }

    @Nonnull
    static NFCVersionDeviceInfo getCurrentVersion() {
        return _003;
    }

    @Nonnull
    static NFCVersionDeviceInfo getWriteVersion() {
        return _002;
    }

    @Nonnull
    String getCodeStr() {
        return mCodeStr;
    }

    int getCode() {
        return mCode;
    }

    /**
     * True for every code below 3: versions 000, 001 and 002, and FUTURE and UNKNOWN with their
     * code of -1. Only _003 returns false.
     */
    boolean hasHostAddress() {
        return getCode() < _003.mCode;
    }

    /**
     * The checks run in a fixed order, and each failure publishes one error and returns, so
     * publishComplete is reached only when all of them pass.
     */
    void parse(@Nonnull NFCDataParser nfcDataParser) {
        DeviceInfo deviceInfo = nfcDataParser.parseToDeviceInfo();
        // check whether data parsing has been successful
        if (deviceInfo == null) {
            nfcDataParser.publishError(DeviceInfoParser.ParseErrorCode.INVALID_FORMAT);
            return;
        }
        RMLogger.i("parse", "DeviceInfo : " + deviceInfo.toString());
        // check whether device type is registered
        if (deviceInfo.getDeviceType() == null) {
            nfcDataParser.publishError(DeviceInfoParser.ParseErrorCode.UNSUPPORTED_DEVICE);
            return;
        }
        // check whether data has enough hosts
        if (!hasHostAddress()) {
            // Among the constants using this default parse, only _003 reaches this check. It
            // requires extended info with at least one server port, and a missing or empty list is
            // reported as INVALID_FORMAT.
            if (deviceInfo.getExtendedInfo() == null || deviceInfo.getExtendedInfo().getServerPortList().isEmpty()) {
                nfcDataParser.publishError(DeviceInfoParser.ParseErrorCode.INVALID_FORMAT);
                return;
            }
        }
        // everything is fine
        nfcDataParser.publishComplete(deviceInfo);
    }
}
