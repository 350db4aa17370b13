/*
 * Wraps the platform UsbManager to list attached devices, sort an interface's bulk endpoints by
 * direction, request permission through a broadcast receiver, and run bulk sends and receives on
 * worker threads. The receiver is held in a static field, so the first instance registers it on
 * its context and every later instance shares that one receiver. transfer and receive each start a
 * new thread that checks permission, opens the device, claims the interface, does the I/O,
 * releases and closes the connection, and then calls its handler from that worker thread. Handlers
 * get either a success callback or a UsbConnectionError.
 */
package com.velralio.mobilesdk;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * USBハンドラ。
 */
class UsbDeviceManager {
    private static final String TAG = "UsbDeviceManager";
    private Context mAppContext = null;
    private UsbManager mUsbManager = null;
    /**
     * Shared by all instances and created once, by the first constructor call.
     */
    private static UsbBroadcastReceiver sUsbConnectReceiver = null;

    public UsbDeviceManager(Context appContext) {
        mAppContext = appContext;
        mUsbManager = (UsbManager)mAppContext.getSystemService(Context.USB_SERVICE);
        setupReceiver();
    }

    /**
     * USBデバイスの一覧を取得する。
     * @return USBデバイスリスト
     */
    public List<UsbDevice> getDeviceList() {
        // The map's values are copied into a new list, so callers can change the list without
        // touching UsbManager's map. The order follows the map's iteration order.
        List<UsbDevice> retVal = new ArrayList<>(mUsbManager.getDeviceList().values());
        return retVal;
    }

    /**
     * 引数で指定されたデバイスのエンドポイントにデータを送信する
     * @param device 送信先デバイス
     * @param usbIF 送信先インターフェース
     * @param endPoint 送信先エンドポイント
     * @param data 送信するデータ
     * @param handler 送信結果通知先ハンドラ
     */
    public void transfer(UsbDevice device, UsbInterface usbIF, UsbEndpoint endPoint, byte[] data, DataTransferHandler handler) {
        // A null device, interface, endpoint or handler is rejected here, and null data is
        // rejected by the sender's constructor, so in either case no thread is started.
        if ((usbIF == null) || (device == null) || (endPoint == null) || (handler == null)) {
            throw new IllegalArgumentException("[transfer] input argument is NULL!!!");
        }
        UsbDataSender sender = new UsbDataSender(mUsbManager, device, usbIF, endPoint, data, handler);
        sender.start();
    }

    /**
     * 引数で指定されたデバイスのエンドポイントからデータ受信する。
     * @param usbDevice 受信先デバイス
     * @param usbIF 受信先インターフェース
     * @param outEndPoint 受信先エンドポイント
     * @param handler 受信結果通知先ハンドラ
     */
    public void receive(UsbDevice usbDevice, UsbInterface usbIF, UsbEndpoint outEndPoint, DataReceiveHandler handler) {
        if ((usbIF == null) || (usbDevice == null) || (outEndPoint == null) || (handler == null)) {
            throw new IllegalArgumentException("[receive] input argument is NULL!!!");
        }
        // The handler is called from the new thread, not the caller's thread, once reading ends.
        UsbDataReceiver receiver = new UsbDataReceiver(mUsbManager, usbDevice, usbIF, outEndPoint, handler);
        receiver.start();
    }

    public void addDeviceAttachedHandler(DeviceAttachedHandler attached) {
        getReceiver().addDeviceAttachedHandler(attached);
    }

    public void removeDeviceAttachedHandler(DeviceAttachedHandler attached) {
        getReceiver().removeDeviceAttachedHandler(attached);
    }

    public void requestDevicePermission(UsbDevice device, DevicePermissionHandler handler) {
        // Delegates to the shared receiver, so the permission callbacks come from that receiver
        // rather than from this instance.
        getReceiver().requestDevicePermission(device, handler);
    }

    /**
     * デバインのエンドポイント情報を設定する
     * @param usbIF 設定するインターフェース
     * @param inEndPoint 入力系
     * @param outEndPoint 出力系
     */
    public void usbInterfaceToEndPoint(UsbInterface usbIF, List<UsbEndpoint> inEndPoint, List<UsbEndpoint> outEndPoint) {
        // Bulk転送 End Pointの取得
        for(int index = 0; index < usbIF.getEndpointCount(); index++) {
            UsbEndpoint usbEndpoint = usbIF.getEndpoint(index);

            // Only bulk endpoints are collected: IN endpoints go to inEndPoint and all others to
            // outEndPoint. Either list may be null to skip it, and entries are appended without
            // clearing the lists first. Control, interrupt and isochronous endpoints are only
            // logged.
            switch (usbEndpoint.getType()) {
                case UsbConstants.USB_ENDPOINT_XFER_BULK:
                    Log.i(TAG, "UsbEndPointType : UsbConstants.USB_ENDPOINT_XFER_BULK");

                    if (usbEndpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        Log.i(TAG, "UsbEndPointDirection : UsbConstants.USB_DIR_IN endpoint[" + index + "]");

                        if (inEndPoint != null) {
                            inEndPoint.add(usbEndpoint);
                        }
                    } else {
                        Log.i(TAG, "UsbEndPointDirection : UsbConstants.USB_DIR_OUT endpoint[" + index + "]");

                        if (outEndPoint != null) {
                            outEndPoint.add(usbEndpoint);
                        }
                    }
                    break;
                case UsbConstants.USB_ENDPOINT_XFER_CONTROL:
                    Log.i(TAG, "UsbEndPointType : UsbConstants.USB_ENDPOINT_XFER_CONTROL endpoint[" + index + "]");
                    break;
                case UsbConstants.USB_ENDPOINT_XFER_INT:
                    Log.i(TAG, "UsbEndPointType : UsbConstants.USB_ENDPOINT_XFER_INT endpoint[" + index + "]");
                    break;
                case UsbConstants.USB_ENDPOINT_XFER_ISOC:
                    Log.i(TAG, "UsbEndPointType : UsbConstants.USB_ENDPOINT_XFER_ISOC endpoint[" + index + "]");
                    break;
                default:
                    Log.w(TAG, "unknown UsbEndPointType : " + usbEndpoint.getType() + " endpoint[" + index + "]");
                    break;
            }
        }
    }

    // BroadcastReceiver 準備
    private void setupReceiver() {
        // Registration happens once for all instances; later instances reuse the receiver
        // registered on the first instance's context, even if they were given a different context.
        if (sUsbConnectReceiver != null) {
            return;
        }
        sUsbConnectReceiver = new UsbBroadcastReceiver(mAppContext, mUsbManager);
        mAppContext.registerReceiver(sUsbConnectReceiver, UsbBroadcastReceiver.createIntentFilter());
    }

    // BroadcastReceiver 後始末
    private void cleanupReceiver() {
        if (sUsbConnectReceiver != null) {
            mAppContext.unregisterReceiver(sUsbConnectReceiver);
        }
    }

    // Receiver 取得
    private UsbBroadcastReceiver getReceiver() {
        return sUsbConnectReceiver;
    }

    // USBデータ送信の実施
    private static class UsbDataSender extends Thread {
        /**
         * Data is copied and sent in chunks of at most this many bytes, and each bulk transfer
         * waits up to SEND_WAIT_BASETIME milliseconds. SEND_WAIT_TRIAL zero-length results in a
         * row end the send.
         */
        private static final int SEND_BUFFER_SIZE = 16384;

        private static final int SEND_WAIT_BASETIME = 5000;
        private static final int SEND_WAIT_TRIAL = 3;

        private UsbManager mUsbManager;
        private UsbInterface mUsbIF;
        private UsbDevice mDevice;
        private UsbEndpoint mEndpoint;
        private byte[] mTmpBuffer;
        private byte[] mSendData;
        private DataTransferHandler mHandler;

        public UsbDataSender(UsbManager usbManager, UsbDevice device, UsbInterface usbInterface, UsbEndpoint endpoint, byte[] data, DataTransferHandler handler) {
            if ((usbManager == null) || (device == null) || (usbInterface == null) || (endpoint == null) || (data == null)
                    || (handler == null)) {
                throw new IllegalArgumentException();
            }
            mUsbManager = usbManager;
            mDevice = device;
            mUsbIF = usbInterface;
            mEndpoint = endpoint;
            mSendData = data;
            mHandler = handler;
        }

        @Override
        public void run() {
            // USBデバイスの権限許可有無をチェックする
            if (!mUsbManager.hasPermission(mDevice)) {
                // 権限の許可がない場合
                mHandler.onFailure(UsbConnectionError.NOT_PERMITTED);
                return;
            }

            UsbDeviceConnection conn = mUsbManager.openDevice(mDevice);
            UsbConnectionError result = null;
            // The interface is claimed with force set to true, which lets the platform detach a
            // kernel driver if one is bound. A failed open or claim reports DEVICE_OPEN_FAILED.
            if ((conn != null) && (conn.claimInterface(mUsbIF, true))) {
                try {
                    Log.i(TAG, "send bulkTransfer start");

                    int trialCount = 0;
                    // This return value is overwritten before it is read, so the outcome of this
                    // zero-length transfer never affects the result.
                    int transferedCount = transfer(conn, 0, 0);	//空転送で１回目の初期化失敗を余分に読み飛ばす
                    int totalTransfedCount = 0;
                    // For example, with 40000 bytes, chunks of 16384, 16384 and 7232 bring the
                    // total to 40000 and the loop ends. A zero result bumps trialCount, which any
                    // positive result resets, so three zeros in a row give
                    // IMCOMPLETED_TRANSFERRED. A negative result gives TRANSFER_FAILED at once.
                    // With empty data the loop ends after its first pass unless that pass is
                    // negative, because a total of 0 already reaches the length.
                    while(true) {
                        transferedCount = transfer(conn, totalTransfedCount);
                        if (transferedCount == 0) {
                            ++trialCount;
                            if (trialCount >= SEND_WAIT_TRIAL) {
                                result = UsbConnectionError.IMCOMPLETED_TRANSFERRED;
                                Log.e(TAG, "send bulkTransfer failure : incomplete transferred.");
                                break;
                            }
                        } else if (transferedCount < 0) {
                            result = UsbConnectionError.TRANSFER_FAILED;
                            Log.e(TAG, "send bulkTransfer failure : transfer failed.");
                            break;
                        } else {
                            trialCount = 0;
                            totalTransfedCount += transferedCount;
                        }

                        if (totalTransfedCount >= mSendData.length) {
                            break;
                        }
                    }
                    Log.i(TAG, "send bulkTransfer end Transfer size : " + totalTransfedCount);
                } catch (Exception e) {
                    Log.e(TAG, "send bulkTransfer failure : connection failed.");
                    result = UsbConnectionError.CONNECTION_FAILED;
                }

                // Release and close run on every path that claimed the interface, including the
                // exception path, before the handler is called.
                conn.releaseInterface(mUsbIF);
                conn.close();

                if (result == null) {
                    mHandler.onSuccess();
                }
                else {
                    mHandler.onFailure(result);
                }
            } else {
                if (conn != null) {
                    conn.close();
                }
                mHandler.onFailure(UsbConnectionError.DEVICE_OPEN_FAILED);
            }
        }

        /**
         * 指定された位置からTrasferする。
         * @param conn コネクション
         * @param offset 送信位置
         * @return 送信済みサイズ
         */
        private int transfer(UsbDeviceConnection conn, int offset) {
            // The chunk size is the remaining byte count capped at SEND_BUFFER_SIZE; at offset
            // 32768 of 40000 that is 7232.
            int remainSize = mSendData.length - offset;
            int size = (remainSize > SEND_BUFFER_SIZE) ? SEND_BUFFER_SIZE: remainSize;
            int transferedSize = transfer(conn, offset, size);
            return transferedSize;
        }

        private int transfer(UsbDeviceConnection conn, int offset, int size) {
            // The scratch buffer is created lazily and dropped after an error or after the final
            // chunk, so a later call allocates it again.
            if (mTmpBuffer == null) {
                mTmpBuffer = new byte[SEND_BUFFER_SIZE];
            }

            System.arraycopy(mSendData, offset, mTmpBuffer, 0, size);

            int retSize = conn.bulkTransfer(mEndpoint, mTmpBuffer, size, SEND_WAIT_BASETIME);
            if((retSize <= 0) || ((offset + retSize) >= mSendData.length))
            {
                // エラー時または最後の転送完了時はバッファを解放する
                mTmpBuffer = null;
            }
            return retSize;
        }
    }

    // USBデータ受信の実施
    private static class UsbDataReceiver extends Thread {
        /**
         * These constants follow the USB descriptor layout: a device descriptor is 18 bytes with
         * the product string index at byte 15, and a GET_DESCRIPTOR request (0x06) for descriptor
         * type 0x03 fetches a string descriptor. Reading waits up to RECEIVE_WAIT_BASETIME
         * milliseconds per bulk transfer and stops after RECEIVE_WAIT_TRAIAL empty or failed reads
         * in a row.
         */
        private static final int DEVICE_DESCRIPTOR_SIZE = 18;
        private static final int PRODUCT_NAME_INDEX = 15;
        private static final int STRING_DESCRIPTOR_SIZE_MAX = 255;
        private static final int REQUEST_GET_DESCRIPTOR = 0x06;
        private static final int LIBUSB_DT_STRING = 0x03;
        private static final int RECEIVE_WAIT_BASETIME = 1000;
        private static final int RECEIVE_WAIT_TRAIAL = 5;

        private UsbManager mUsbManager;
        private UsbInterface mUsbIF;
        private UsbDevice mDevice;
        private UsbEndpoint mEndpoint;
        private DataReceiveHandler mHandler;

        public UsbDataReceiver(UsbManager usbManager, UsbDevice device, UsbInterface usbInterface, UsbEndpoint endpoint, DataReceiveHandler handler) {
            if ((usbManager == null) || (device == null) || (usbInterface == null) || (endpoint == null) || (handler == null)) {
                throw new IllegalArgumentException();
            }
            mUsbManager = usbManager;
            mDevice = device;
            mUsbIF = usbInterface;
            mEndpoint = endpoint;
            mHandler = handler;
        }

        @Override
        public void run() {
            byte[] recvBuffer = null;
            UsbDeviceConnection conn = null;

            Log.i(TAG, "rcv start");

            // USBデバイスの権限許可有無をチェックする
            if (!mUsbManager.hasPermission(mDevice)) {
                // 権限の許可がない場合
                mHandler.onFailure(UsbConnectionError.NOT_PERMITTED);
                return;
            }

            conn = mUsbManager.openDevice(mDevice);
            if ((conn != null) && (conn.claimInterface(mUsbIF, true))) {
                // ここでレスポンス受信する
                ByteArrayOutputStream readData = new ByteArrayOutputStream();
                int trialCount = 0;
                // 受信が連続してRECEIVE_WAIT_TRAIAL回失敗するまで読み続ける
                while (trialCount < RECEIVE_WAIT_TRAIAL) {
                    try {
                        int readSize = 0;
                        recvBuffer = new byte[mEndpoint.getMaxPacketSize()];
                        readSize = conn.bulkTransfer(mEndpoint, recvBuffer, recvBuffer.length, RECEIVE_WAIT_BASETIME);
                        if (readSize > 0)	{
                            // bulkTransferで受信した分は必ず出力
                            readData.write(recvBuffer, 0, readSize);
                            trialCount = 0;
                        }
                        else	{
                            ++trialCount;
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Exception" + e.getMessage());
                        break;
                    }
                }

                // If nothing was read, NODATA_RECEIVED is reported without querying the product
                // name.
                if (readData.size() <= 0) {
                    conn.releaseInterface(mUsbIF);
                    conn.close();
                    mHandler.onFailure(UsbConnectionError.NODATA_RECEIVED);
                    return;
                }

                byte[] rawDescr = conn.getRawDescriptors();
                if (rawDescr != null && rawDescr.length >= DEVICE_DESCRIPTOR_SIZE) {
                    try {
                        String productName = null;
                        String tempName = null;
                        byte[] strBuffer = new byte[STRING_DESCRIPTOR_SIZE_MAX];
                        int retLen;
                        final int MY_DTYPE = LIBUSB_DT_STRING;
                        // wValue puts the descriptor type in the high byte and the device
                        // descriptor's product string index in the low byte.
                        final int MY_INDEX = ((MY_DTYPE) << 8 | rawDescr[PRODUCT_NAME_INDEX]); // 15 -- Product Name;
                        retLen = conn.controlTransfer(UsbConstants.USB_DIR_IN, // request type
                                REQUEST_GET_DESCRIPTOR, // request
                                MY_INDEX, // value
                                0, // index
                                strBuffer, // buffer
                                strBuffer.length, // length
                                0); // timeout
                        if (retLen > 0) {
                            // A string descriptor starts with a length byte and a type byte, so
                            // the text is the UTF-16LE data after those two bytes.
                            productName = new String(strBuffer, 2, retLen - 2, "UTF-16LE");
                            // Product Nameを追加する
                            tempName = UsbConnectionSupport.getProductNameKey() + "=" + productName;
                            readData.write(tempName.getBytes(), 0, tempName.getBytes().length);
                        }
                    } catch (UnsupportedEncodingException e) {
                        Log.w(TAG, "UnsupportedEncodingException" + e.getMessage());
                    }

                    conn.releaseInterface(mUsbIF);
                    conn.close();

                    byte[] fdata = readData.toByteArray();

                    // 受信データをコールバックに渡す
                    if (fdata.length <= 0) {
                        mHandler.onFailure(UsbConnectionError.NODATA_RECEIVED);
                    } else {
                        mHandler.onSuccess(fdata);
                    }
                    return;
                }

                // Reached when raw descriptors are missing or shorter than 18 bytes; the bulk data
                // already read is dropped and NODATA_RECEIVED is reported.
                conn.releaseInterface(mUsbIF);
                conn.close();
                mHandler.onFailure(UsbConnectionError.NODATA_RECEIVED);
            } else {
                if (conn != null) {
                    conn.close();
                }
                mHandler.onFailure(UsbConnectionError.DEVICE_OPEN_FAILED);
            }
        }
    }
}
