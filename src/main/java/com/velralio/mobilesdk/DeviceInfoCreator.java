/*
 * Turns bytes read from a QR code into a DeviceInfo and reports the outcome to a caller-supplied
 * handler. createFromQRData checks its arguments and wraps the bytes in a DeviceInfoRawData
 * decoded as ISO-8859-1. It then hands them to the QR parser together with an adapter built by
 * createParseHandler. The adapter passes successful results straight through and translates parser
 * error codes into this class's public codes through ERROR_CODE_ENUM_MAP.
 */
package com.velralio.mobilesdk;

import java.nio.charset.Charset;
import java.util.EnumMap;

import javax.annotation.Nonnull;

/**
 * {@link DeviceInfo} の生成を行うクラスです。
 * QRコードで読み取ったテキスト情報から {@link DeviceInfo} を生成することができます。
 * <p>
 * 非同期処理を行うため、生成された結果を受け取るためには {@link DeviceInfoCreatorHandler} の実装が必要です。
 */
public class DeviceInfoCreator {

    private static final String ILLEGAL_READ_DATA_MESSAGE = "'readData' must not be null.";
    private static final String ILLEGAL_HANDLER_MESSAGE = "'handler' must not be null.";

    /**
     * {@link DeviceInfo} の生成を試みたときのエラーの種類を表す列挙型です。
     */
    public enum DeviceInfoCreatorErrorCode {
        /**
         * 読み取ったデータの形式が想定している形式のいずれとも合致しない。
         */
        INVALID_FORMAT,

        /**
         * 読み取ったデータのバージョンが未来のものである。
         */
        FUTURE_VERSION,

        /**
         * 読み取った情報が示すデバイスは対応外である。
         */
        UNSUPPORTED_DEVICE,

        /**
         * 不明なエラー。
         */
        UNKNOWN
    }


    /**
     * {@link DeviceInfo}の生成時に使用されるハンドラです。
     */
    public interface DeviceInfoCreatorHandler {
        /**
         * {@link DeviceInfo} の生成が完了したあとに呼び出されます。
         *
         * @param deviceInfo 生成された {@link DeviceInfo}
         */
        void complete(DeviceInfo deviceInfo);

        /**
         * {@link DeviceInfo} の生成に失敗した場合に呼び出されます。
         *
         * @param errorCode 生成に失敗した種類
         */
        void error(DeviceInfoCreatorErrorCode errorCode);
    }

    /**
     * QRコードで読み取ったテキスト情報から {@link DeviceInfo} の生成を行います。
     *
     * @param readData 読み取った生のテキスト情報。ISO-8859-1でエンコードされたものとして処理されます。
     * @param handler {@link  DeviceInfo} の生成が完了した際に呼び出される処理を持つインターフェース
     *
     * @return 処理が正常に開始されたかどうか。
     * @throws IllegalArgumentException readDataやhandlerが null の場合に送出。
     */
    public static boolean createFromQRData(@Nonnull byte[] readData, @Nonnull DeviceInfoCreatorHandler handler) throws IllegalArgumentException {
        // readData is checked before handler, so when both are null the readData message is the
        // one thrown.
        if (readData == null) {
            throw new IllegalArgumentException(ILLEGAL_READ_DATA_MESSAGE);
        }
        if (handler == null) {
            throw new IllegalArgumentException(ILLEGAL_HANDLER_MESSAGE);
        }
        DeviceInfoRawData rawData = new DeviceInfoRawData(readData, Charset.forName("ISO-8859-1"));
        // parse() is called on the calling thread; the method returns true whenever both arguments
        // pass the checks, so the return value says nothing about whether parsing succeeded.
        QRAndBLEDataParser.createForQR(createParseHandler(handler), rawData).parse();

        return true;
    }

    /**
     * Parser codes with no entry here, such as HAS_ONLY_AD_HOC_NETWORK_INFO and
     * HAS_NO_NETWORK_INFO, get null from the map and are turned into UNKNOWN by the adapter below,
     * as OLD_VERSION is explicitly.
     */
    private static final EnumMap<DeviceInfoParser.ParseErrorCode, DeviceInfoCreatorErrorCode> ERROR_CODE_ENUM_MAP = new EnumMap<DeviceInfoParser.ParseErrorCode, DeviceInfoCreatorErrorCode>(DeviceInfoParser.ParseErrorCode.class) {
        {
            put(DeviceInfoParser.ParseErrorCode.FUTURE_VERSION, DeviceInfoCreatorErrorCode.FUTURE_VERSION);
            put(DeviceInfoParser.ParseErrorCode.INVALID_FORMAT, DeviceInfoCreatorErrorCode.INVALID_FORMAT);
            put(DeviceInfoParser.ParseErrorCode.UNSUPPORTED_DEVICE, DeviceInfoCreatorErrorCode.UNSUPPORTED_DEVICE);

            // 以下のエラーは UNKNOWN として通知する
            put(DeviceInfoParser.ParseErrorCode.OLD_VERSION, DeviceInfoCreatorErrorCode.UNKNOWN);
            put(DeviceInfoParser.ParseErrorCode.UNKNOWN, DeviceInfoCreatorErrorCode.UNKNOWN);
        }
    };

    private static DeviceInfoParser.ParseHandler createParseHandler(final DeviceInfoCreatorHandler creatorHandler) {
        return new DeviceInfoParser.ParseHandler() {
            @Override
            public void complete(DeviceInfo deviceInfo) {
                creatorHandler.complete(deviceInfo);
            }

            @Override
            public void error(DeviceInfoParser.ParseErrorCode errorCode) {
                // A missing mapping or a null errorCode (EnumMap.get returns null for a null key)
                // becomes UNKNOWN, so the caller's handler never receives null.
                DeviceInfoCreatorErrorCode creatorErrorCode = ERROR_CODE_ENUM_MAP.get(errorCode);
                creatorHandler.error(creatorErrorCode == null ? DeviceInfoCreatorErrorCode.UNKNOWN : creatorErrorCode);
            }
        };
    }

    // インスタンスの生成禁止
    private DeviceInfoCreator() {
        // DO NOTHING
    }
}
