package com.velralio.mobilesdk;

/**
 * 受信完了時に実行されるインターフェース.
 */
interface DataReceiveHandler {
    /**
     * 受信成功時に呼ばれるメソッド.
     *
     * @param receiveData 受信データ
     */
    void onSuccess(byte[] receiveData);
    /**
     * 受信失敗時に呼ばれるメソッド
     *
     * @param error エラー時の詳細
     */
    void onFailure(UsbConnectionError error);
}
