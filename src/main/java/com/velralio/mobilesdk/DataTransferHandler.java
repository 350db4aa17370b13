/*
 * Callback reporting whether a USB transfer succeeded or failed with a UsbConnectionError.
 */
package com.velralio.mobilesdk;

/**
 * USB送信完了時に実行されるインターフェース
 *
 */
interface DataTransferHandler {
    void onSuccess();
    void onFailure(UsbConnectionError error);
}
