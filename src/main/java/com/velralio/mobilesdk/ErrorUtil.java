/*
 * Translates parser error codes into the public DeviceInfoReader error codes and attaches a detail
 * message for the network-related cases. OLD_VERSION and both network-info codes are folded into
 * INVALID_FORMAT, and the two network cases keep their original reason as the detail message.
 */
package com.velralio.mobilesdk;

import java.util.EnumMap;

final class ErrorUtil {
    static final String HAS_ONLY_AD_HOC_NETWORK_INFO = "has only adHoc network info.";
    static final String HAS_NO_NETWORK_INFO = "has no network info.";
    static final String LACK_WIFI_INFO = "lack wifi info.";

    private static final EnumMap<DeviceInfoParser.ParseErrorCode, DeviceInfoReader.DeviceInfoReaderErrorCode> PARSE_TO_READER_ERROR_MAP =
            new EnumMap<DeviceInfoParser.ParseErrorCode, DeviceInfoReader.DeviceInfoReaderErrorCode>(DeviceInfoParser.ParseErrorCode.class) {
                {
                    put(DeviceInfoParser.ParseErrorCode.FUTURE_VERSION, DeviceInfoReader.DeviceInfoReaderErrorCode.FUTURE_VERSION);
                    put(DeviceInfoParser.ParseErrorCode.INVALID_FORMAT, DeviceInfoReader.DeviceInfoReaderErrorCode.INVALID_FORMAT);
                    put(DeviceInfoParser.ParseErrorCode.UNSUPPORTED_DEVICE, DeviceInfoReader.DeviceInfoReaderErrorCode.UNSUPPORTED_DEVICE);

                    // 以下のエラーはFORMATエラーとする
                    put(DeviceInfoParser.ParseErrorCode.OLD_VERSION, DeviceInfoReader.DeviceInfoReaderErrorCode.INVALID_FORMAT);
                    put(DeviceInfoParser.ParseErrorCode.HAS_ONLY_AD_HOC_NETWORK_INFO, DeviceInfoReader.DeviceInfoReaderErrorCode.INVALID_FORMAT);
                    put(DeviceInfoParser.ParseErrorCode.HAS_NO_NETWORK_INFO, DeviceInfoReader.DeviceInfoReaderErrorCode.INVALID_FORMAT);
                }
            };

    static DeviceInfoReader.DeviceInfoReaderErrorCode convertParseErrorToReaderError(DeviceInfoParser.ParseErrorCode parseErrorCode) {
        // A null code returns UNKNOWN without touching its detail message.
        if (parseErrorCode == null) {
            return DeviceInfoReader.DeviceInfoReaderErrorCode.UNKNOWN;
        }
        DeviceInfoReader.DeviceInfoReaderErrorCode readerErrorCode = PARSE_TO_READER_ERROR_MAP.get(parseErrorCode);
        // Codes with no map entry, such as the parser's UNKNOWN, become the reader's UNKNOWN.
        readerErrorCode = readerErrorCode == null
                ? DeviceInfoReader.DeviceInfoReaderErrorCode.UNKNOWN
                : readerErrorCode;

        // エラーコードに応じて詳細メッセージを設定
        switch (parseErrorCode) {
            // The detail message is stored on the enum constant itself, which every caller shares,
            // so each branch sets it. For example, HAS_NO_NETWORK_INFO yields INVALID_FORMAT
            // carrying HAS_NO_NETWORK_INFO, while a plain INVALID_FORMAT clears any message left
            // by an earlier call.
            case HAS_ONLY_AD_HOC_NETWORK_INFO:
                readerErrorCode.setDetailMessage(HAS_ONLY_AD_HOC_NETWORK_INFO);
                break;
            case HAS_NO_NETWORK_INFO:
                readerErrorCode.setDetailMessage(HAS_NO_NETWORK_INFO);
                break;
            default:
                readerErrorCode.setDetailMessage(null);
                break;
        }

        return readerErrorCode;
    }

    private ErrorUtil() {
        // DO NOTHING
    }
}
