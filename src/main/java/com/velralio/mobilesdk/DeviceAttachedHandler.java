package com.velralio.mobilesdk;

import android.hardware.usb.UsbDevice;

/**
 * デバイスの接続を取得するためのインターフェース
 *
 */
interface DeviceAttachedHandler {
    /**
     * デバイス接続時に呼ばれるメソッド.
     *
     * @param device 接続先デバイス
     */
    void onAttached(UsbDevice device);

    /**
     * デバイス切断時に呼ばれるメソッド.
     *
     * @param device 切断するデバイス
     */
    void onDetached(UsbDevice device);
}
