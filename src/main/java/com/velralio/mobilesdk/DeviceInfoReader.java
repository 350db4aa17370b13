package com.velralio.mobilesdk;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * 記録メディア上のデバイス情報を読み込み、{@link DeviceInfo} を生成する機能を提供するインターフェースです。
 * <br>
 * 読み取り処理は {@link #stopScan()} メソッドを呼び出すことによって終了します。
 */
public interface DeviceInfoReader {

    /**
     * 読み取った情報ファイルのフォーマットが不正であったり、
     * デバイス情報の取得に失敗した場合などのエラーの種類を表す列挙型です。
     * <p>
     * {@link #setDetailMessage(String)} で詳細が付加されることがあります。
     */
    enum DeviceInfoReaderErrorCode {
        /**
         * このスマートデバイスは、導入されたSDKの対応外である。
         * このエラーは内容にかかわらず回復不能なエラーであるので、接続を断念するしかない。
         */
        UNSUPPORTED_MOBILE,

        /**
         * このスマートデバイスは本来対応しているものの、
         * デバイスの接続ができない状態になっている。
         * ユーザーが設定変更して回復する可能性があるエラーである
         * （アプリの権限設定、Android設定など）。
         */
        INVALID_MOBILE_SETTING,

        /**
         * 読み取ったデータの形式が想定している形式のいずれとも合致しない。
         */
        INVALID_FORMAT,

        /**
         * 読み取ったデータのバージョンが未来のものであり、
         * 読み取ることができない。
         */
        FUTURE_VERSION,

        /**
         * 読み取った情報が示すデバイスは、SDKの対応外のデバイスであるため、
         * 扱うことができない。
         */
        UNSUPPORTED_DEVICE,

        /**
         * デバイスもしくはアドホックネットワークに存在するデバイスの有効設定が、
         * デバイス情報を読み取るために適していない状態になっている。
         * ユーザーが設定変更して回復する可能性があるエラーである。
         */
        INVALID_DEVICE_SETTING,

        /**
         * 所望のデバイスが見つからなかった。
         */
        DEVICE_NOT_FOUND,

        /**
         * 不明なエラー。
         */
        UNKNOWN;

        /**
         * The field lives on the shared enum constant, so every holder of the same code sees the
         * latest message set on it.
         */
        private String mDetailMessage;

        /**
         * Returns this so a code can be returned in the same expression; null clears the message.
         */
        DeviceInfoReaderErrorCode setDetailMessage(@Nullable String detailMessage) {
            mDetailMessage = detailMessage;
            return this;
        }

        String getDetailMessage() {
            return mDetailMessage;
        }
    }

    /**
     * {@link DeviceInfoReader} のためのハンドラです。
     * 読み取りの開始からエラーの発生または生成完了、その他処理中の情報の伝達などの通知を受け取ります。
     */
    interface DeviceInfoReaderHandler {
        /**
         * {@link DeviceInfo}の生成が完了したあとに呼び出されます。
         *
         * @param deviceInfo 生成された {@link DeviceInfo}
         */
        void complete(DeviceInfo deviceInfo);

        /**
         * メディアを読み終えて {@link DeviceInfo} を生成せずに終了する場合や、エラーが起きた場合に呼び出されます。
         *
         * @param errorCode エラーの種類
         */
        void error(DeviceInfoReaderErrorCode errorCode);

        /**
         * 処理を続行するかの確認が必要になった際に呼び出されます。
         * <p>続行する場合は {@link DeviceInfoReaderResumer#resume()} を、
         * 処理をキャンセルしたい場合は {@link DeviceInfoReaderResumer#cancel()} を呼び出してください。</p>
         *
         * @param resumer 処理の再開・キャンセルを行うインターフェース
         */
        void confirm(DeviceInfoReaderResumer resumer);
    }

    /**
     * Passed to DeviceInfoReaderHandler.confirm; call resume to continue or cancel to abort.
     */
    interface DeviceInfoReaderResumer {
        void resume();

        void cancel();
    }

    /**
     * 読み取りを開始します。
     * <p>
     * 非同期処理であるため、生成された結果を受け取るためには {@link DeviceInfoReaderHandler} の実装が必要です。
     *
     * @param handler リーダーの読み取り状況に応じて呼び出されるメソッド群を持つクラス
     * @return 処理が正常に開始されたかどうか。
     * @throws IllegalArgumentException 引数が不正な場合
     */
    boolean startScan(@Nonnull DeviceInfoReaderHandler handler) throws IllegalArgumentException;

    /**
     * {@link #startScan(DeviceInfoReaderHandler)} メソッドで開始された読み取り処理を中断します。
     */
    void stopScan();
}
