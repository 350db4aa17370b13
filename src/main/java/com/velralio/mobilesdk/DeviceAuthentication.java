package com.velralio.mobilesdk;

/**
 * RICOH Device Authentication APIインターフェース
 *
 */
public interface DeviceAuthentication {

    /**
     * RICOH Device Authentication APIをキックするメソッド.
     * 該当機能の説明はRICOH Device Authentication APIガイドを参照。
     *
     * @param handler 認証コールバックハンドラ
     * @return 処理開始結果
     * @throws IllegalArgumentException handler引数がnullの場合に発行
     */
    boolean authenticate(DeviceAuthenticationHandler handler) throws IllegalArgumentException;

    /**
     * RICOH Device Authentication API認証キャンセルメソッド
     * すでに呼び出し済みの認証処理に対してキャンセルを行う。
     */
    void cancelAuthentication();

    /**
     * RICOH Device Authentication APIエラーコード
     *
     */
    public enum DeviceAuthenticationErrorCode {
        /**
         * Data Out of BandのEncryptET対応がされていないプロトコル・ライブラリを使用
         */
        UNSUPPORTED_MOBILE,
        /**
         * Data Out of BandのEncryptET対象プロトコル・ライブラリの設定不正
         */
        INVALID_MOBILE_SETTING,
        /**
         * Capabilityリクエスト対象外のリクエストを実行
         */
        UNSUPPORTED_DEVICE,
        /**
         * デバイスにおけるRDAの設定不正があった場合
         */
        INVALID_DEVICE_SETTING,
        /**
         * 認証完了できなかった、またはその他の予期せぬ失敗
         */
        UNKNOWN
    }

    /**
     * RICOH Device Authentication APIコールバックメソッドを提供するインターフェース（メソッドの実行は非同期）。
     *
     */
    public interface DeviceAuthenticationHandler {

        /**
         * RICOH Device Authenticationが正常終了した場合に実行
         */
        void complete();

        /**
         * RICOH Device Authenticationが失敗した場合に実行</br>
         * (キャンセル実行した場合は発生しない)
         *
         * @param errorCode エラーコード
         */
        void error(DeviceAuthenticationErrorCode errorCode);
    }
}
