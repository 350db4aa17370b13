/*
 * Finds an attached USB device by vendor ID, asks for permission to use it, fetches its machine
 * information and reports either a UsbDeviceInfo or an error code to a caller-supplied handler.
 * connect drives a chain of callbacks: the permission result, then the fetch result, then a post
 * to the main thread. Fetch results are delivered on the main looper, while the no-device error
 * comes straight from connect and a denial comes from the permission callback's thread. cancel
 * only sets a flag that the callbacks check before acting; it does not stop the permission request
 * or the fetch.
 */
package com.velralio.mobilesdk;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * USB接続された機器からUsbDevice並びに機器情報を取得するクラス。
 */
class UsbDeviceInfoReader {
    private static final String ILLEGAL_ARGUMENT_CONTEXT = "context must not be null.";
    private static final String ILLEGAL_ARGUMENT_HANDLER = "handler must not be null.";
    private final Context mContext;

    public UsbDeviceInfoReader(@Nonnull Context context) {
        if (context == null) {
            throw new IllegalArgumentException(ILLEGAL_ARGUMENT_CONTEXT);
        }
        mContext = context;
    }

    /**
     * mHandler, mUsbDeviceInfo and mIsCancelled are shared between connect and its callbacks, so a
     * second connect on the same reader replaces the handler used by callbacks still pending from
     * the first.
     */
    private UsbDeviceInfoReaderHandler mHandler;
    private UsbDeviceInfo mUsbDeviceInfo;
    private boolean mIsCancelled = false;

    /**
     * USB接続された機器の接続処理を行う。
     * 結果はハンドラで返す。
     * @param handler ハンドラ
     * @return 処理開始結果
     * @throws IllegalArgumentException: handlerがnull
     */
    public boolean connect(final UsbDeviceInfoReaderHandler handler) {
        if (handler == null) {
            throw new IllegalArgumentException(ILLEGAL_ARGUMENT_HANDLER);
        }
        mHandler = handler;

        final UsbDeviceManager usbDeviceManager = new UsbDeviceManager(mContext);
        final UsbDevice ricohMachine = UsbConnectionSupport.getRicohMachine(usbDeviceManager.getDeviceList());

        // With no matching device, the error is reported synchronously before returning false, and
        // the cancel flag is left as it was.
        if (ricohMachine == null) {
            mHandler.errorOccurred(UsbDeviceInfoReaderErrorCode.CONNECTION_TIMEOUT);
            return false;
        }
        // The flag is cleared only after a device is found, so a reader cancelled earlier can be
        // reused for a new connect.
        mIsCancelled = false;
        usbDeviceManager.requestDevicePermission(ricohMachine, new DevicePermissionHandler() {
            @Override
            public void onGranted(UsbDevice device) {
                if (isCancelled()) return;

                MachineInformationFetcher fetcher = new MachineInformationFetcher(mContext);
                fetcher.receiveMachineInfo(new MachineInformationFetcher.ReceivedHandler() {
                    @Override
                    public void onSuccess(final Map<String, List<String>> fetchedInfo) {
                        if (isCancelled()) return;

                        // 機器情報に基づいてUsbDeviceInfoを作成する。
                        mUsbDeviceInfo = null;
                        String productName = UsbConnectionSupport.getProductName(mContext, fetchedInfo);
                        List<ExtendedInfo.PDLType> pdlList = UsbConnectionSupport.getPDLList(fetchedInfo);
                        // Both a non-empty name and at least one recognised PDL type are needed.
                        // Otherwise mUsbDeviceInfo stays null and the posted task reports
                        // NOT_SUPPORTED.
                        if (!productName.isEmpty() && !pdlList.isEmpty()) {
                            mUsbDeviceInfo = UsbDeviceInfo.create(device, pdlList, productName);
                        }

                        // The cancel flag is not checked inside the posted task, so a cancel made
                        // after posting does not stop delivery.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if (mHandler != null) {
                                    if (mUsbDeviceInfo != null) {
                                        mHandler.complete(mUsbDeviceInfo);
                                    } else {
                                        mHandler.errorOccurred(UsbDeviceInfoReaderErrorCode.NOT_SUPPORTED);
                                    }
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailure(UsbConnectionError error) {
                        if (isCancelled()) return;
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if (mHandler != null) {
                                    mHandler.errorOccurred(UsbDeviceInfoReaderErrorCode.OTHER);
                                }
                            }
                        });
                    }
                });
            }

            @Override
            public void onDenied(UsbDevice device) {
                if (isCancelled()) return;
                // Unlike the fetch results, this error is reported directly rather than posted to
                // the main looper.
                mHandler.errorOccurred(UsbDeviceInfoReaderErrorCode.NOT_PERMITTED);
            }
        });

        return true;
    }

    /**
     * キャンセル処理を行う。
     */
    public void cancel() {
        mIsCancelled = true;
    }

    private boolean isCancelled() {
        return mIsCancelled;
    }

    /**
     * USB接続された機器からUsbDevice並びに機器情報を取得するクラスの処理結果を受け取るハンドラ。
     */
    public interface UsbDeviceInfoReaderHandler {
        void complete(UsbDeviceInfo usbDeviceInfo);

        void errorOccurred(UsbDeviceInfoReaderErrorCode errorCode);
    }

    /**
     * 処理状態を表す。
     */
    public enum UsbDeviceInfoReaderErrorCode {
        /** 権限未許可。 */
        NOT_PERMITTED,
        /** 未サポートの機器。 */
        NOT_SUPPORTED,
        /** 接続がタイムアウトした。 */
        CONNECTION_TIMEOUT,
        /** その他 */
        OTHER
    }
}
