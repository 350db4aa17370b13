/*
 * Base for parsers that turn a DeviceInfoRawData into a DeviceInfo. Subclasses implement parse and
 * report through publishComplete or publishError, which post the ParseHandler callback to the main
 * thread's Looper.
 */
package com.velralio.mobilesdk;

import android.os.Handler;
import android.os.Looper;

abstract class DeviceInfoParser {
    protected DeviceInfoRawData mReadData;
    private ParseHandler mHandler;

    /**
     * ErrorUtil maps the two network-info codes to INVALID_FORMAT for readers; DeviceInfoCreator
     * has no entry for them and reports UNKNOWN.
     */
    enum ParseErrorCode {
        UNKNOWN,
        INVALID_FORMAT,
        OLD_VERSION,
        FUTURE_VERSION,
        UNSUPPORTED_DEVICE,
        HAS_ONLY_AD_HOC_NETWORK_INFO,
        HAS_NO_NETWORK_INFO
    }

    interface ParseHandler {
        void complete(DeviceInfo deviceInfo);

        void error(ParseErrorCode errorCode);
    }

    DeviceInfoParser(ParseHandler parseHandler, DeviceInfoRawData readData) {
        mHandler = parseHandler;
        mReadData = readData;
    }

    abstract void parse();

    void publishComplete(final DeviceInfo deviceInfo) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // With a null handler from the constructor, the result is dropped without any
                // callback.
                if (mHandler != null) {
                    mHandler.complete(deviceInfo);
                }
            }
        });
    }

    void publishError(final ParseErrorCode errorCode) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mHandler != null) {
                    mHandler.error(errorCode);
                }
            }
        });
    }
}
