/*
 * Public scanner that collects advertising BLE devices and reports them to a ScanHandler in
 * batches. startScan checks BLE support and the Bluetooth setting, then starts a non-connecting
 * BLEDeviceSearcher and a CyclicNotifier. The searcher's results fill mDevices, keyed by device
 * address. On each notifier tick the collected devices go to the handler and the map is cleared,
 * so each batch holds only devices seen since the previous tick. The State enum restricts starting
 * to STOP, and stopping and ticking to SCANNING.
 */
package com.velralio.mobilesdk;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nonnull;

/**
 * BLEペリフェラルのスキャンを行うクラスです.
 * スキャン中に検出したデバイスを一定間隔で呼び出し元へ通知します.
 */
public class BLEScanner {
    private static final String ILLEGAL_CONTEXT_MESSAGE = "'context' must not be null.";
    private static final String ILLEGAL_HANDLER_MESSAGE = "'handler' must not be null.";
    private Context mContext;
    private State mState;
    private CyclicNotifier mCyclicNotifier;
    private ScanHandler mScanHandler;
    private BLEDeviceSearcher mBleDeviceSearcher;
    /**
     * Keyed by Bluetooth address, so a device seen several times in one interval appears once,
     * with its latest RSSI.
     */
    private Map<String, BLEDevice> mDevices;

    /**
     * Package-level constructor that replaces the default searcher with one using the given scan
     * mode.
     */
    BLEScanner(@Nonnull Context context, @Nonnull BLEService.ScanMode scanMode) throws IllegalArgumentException {
        this(context);
        mBleDeviceSearcher = new BLEDeviceSearcher(context, false, scanMode);
    }

    /**
     * BLEペリフェラルのスキャンを行うクラスのコンストラクタです.
     *
     * @param context コンテキスト
     * @throws IllegalArgumentException 引数にnullを指定した場合に発生
     */
    public BLEScanner(@Nonnull Context context) throws IllegalArgumentException {
        if (context == null) {
            throw new IllegalArgumentException(ILLEGAL_CONTEXT_MESSAGE);
        }
        this.mContext = context;
        this.mState = State.STOP;
        // CyclicNotifier uses Handler's no-argument constructor, so it binds to the Looper of the
        // thread constructing this scanner. The handler's scanned calls therefore run on that
        // thread.
        this.mCyclicNotifier = new CyclicNotifier(new CyclicNotifier.NotificationHandler() {
            @Override
            public void onTimeout() {
                checkScanResult();
            }
        });
        this.mDevices = new HashMap<>();
        mBleDeviceSearcher = new BLEDeviceSearcher(context, false);
    }

    /**
     * BLEデバイスのスキャンを開始します.
     * 既にスキャン中の場合は何も行わず、Falseを返却します.
     *
     * @param handler スキャン結果を通知するハンドラ
     * @throws IllegalArgumentException 引数にnullを指定した場合に発生
     * @return スキャンが開始した場合、またはエラーを通知した場合True
     */
    public boolean startScan(@Nonnull ScanHandler handler) throws IllegalArgumentException {
        if (handler == null) {
            throw new IllegalArgumentException(ILLEGAL_HANDLER_MESSAGE);
        }
        if (mState == State.SCANNING) {
            return false;
        } else {
            // A separate BLEService is created only for the support and enabled checks, while the
            // searcher scans with its own instance.
            BLEService service = BLEService.create(mContext);
            if (!service.isSupported()) {
                handler.error(ScanHandler.BLEScannerErrorCode.UNSUPPORTED_MOBILE);
                // Errors are reported through the handler and return true, but the state stays
                // STOP, so a later startScan repeats the checks.
                return true;
            }
            //BLEService is check mobile setting.
            if (!service.isEnabled()) {
                handler.error(ScanHandler.BLEScannerErrorCode.INVALID_MOBILE_SETTING);
                return true;
            }
            return mState.start(this, handler);
        }
    }

    /**
     * BLEデバイスのスキャンを停止します.
     */
    public void stopScan() {
        mState.stop(this);
    }

    private void checkScanResult() {
        mState.check(this);
    }

    private boolean start(ScanHandler handler) {
        mScanHandler = handler;
        mBleDeviceSearcher.start(new BLEDeviceSearcher.SearchHandler() {
            @Override
            public void scan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
                // A new BLEDevice is created per advertisement, replacing any earlier entry for
                // the same address.
                BLEDevice bleDevice = new BLEDevice(mContext, bluetoothDevice, rssi);
                mDevices.put(bluetoothDevice.getAddress(), bleDevice);
            }

            @Override
            public void touch(BluetoothDevice bluetoothDevice) {
                //nop
            }

            @Override
            public void connect(BLEDevice bleDevice, List<UUID> serviceUUIDList) {
                //nop
            }
        });
        // The first delivery comes one interval after start.
        mCyclicNotifier.start();
        return true;
    }

    private void stop() {
        mCyclicNotifier.stop();
        mBleDeviceSearcher.stop();
        // check skips delivery while mScanHandler is null.
        mScanHandler = null;
        mDevices.clear();
    }

    private void check() {
        if (mScanHandler != null) {
            List<String> detectedDeviceNameList = new ArrayList<>();
            for (BLEDevice device : mDevices.values()) {
                detectedDeviceNameList.add(device.getName() + " " + device.getRSSI());
            }
            RMLogger.i("BLEScanner#check", "[ble scanner] discovered devices : " + detectedDeviceNameList);
            // The handler receives a copy, so clearing mDevices below does not empty its list.
            // scanned is called even when nothing was seen, with an empty list. For example, A and
            // B seen in one interval give a two-element list, and the next tick sends an empty
            // list unless they advertise again.
            mScanHandler.scanned(new ArrayList<>(mDevices.values()));
        }
        mDevices.clear();
    }

    private void setNextState(State state) {
        this.mState = state;
    }

    /**
     * Only STOP starts a scan. Only SCANNING stops it or delivers results.
     */
    enum State {
        STOP {
            @Override
            boolean start(BLEScanner scanner, ScanHandler handler) {
                boolean isStarted = scanner.start(handler);
                if (isStarted) {
                    scanner.setNextState(SCANNING);
                }
                return isStarted;
            }

            @Override
            void stop(BLEScanner scanner) {
                // nop
            }

            @Override
            void check(BLEScanner scanner) {
                // nop
            }
        },
        SCANNING {
            @Override
            boolean start(BLEScanner scanner, ScanHandler handler) {
                // nop
                return false;
            }

            @Override
            void stop(BLEScanner scanner) {
                scanner.stop();
                scanner.setNextState(STOP);
            }

            @Override
            void check(BLEScanner scanner) {
                scanner.check();
            }
        };

        abstract boolean start(BLEScanner scanner, ScanHandler handler);

        abstract void stop(BLEScanner scanner);

        abstract void check(BLEScanner scanner);
    }

    /* 一定間隔（既定値1000ms）で通知イベントを発生させます */
    private static class CyclicNotifier extends Handler {

        /**
         * Message id used both to post the pending tick and to remove it.
         */
        private static final int MSG_ID_TIMEOUT = 12345678;
        private static final long DEFAULT_INTERVAL = 1000;

        private final NotificationHandler mNotificationHandler;
        private final long mInterval;
        /**
         * start does nothing while this is true, so at most one tick message is pending.
         */
        private boolean mRunning;

        CyclicNotifier(NotificationHandler handler) {
            this(handler, DEFAULT_INTERVAL);
        }

        CyclicNotifier(NotificationHandler handler, long interval) {
            if (handler == null) {
                throw new IllegalArgumentException("handler must not be null.");
            }
            this.mNotificationHandler = handler;
            this.mInterval = interval;
            this.mRunning = false;
        }

        void start() {
            if (!mRunning) {
                this.sendEmptyMessageDelayed(MSG_ID_TIMEOUT, mInterval);
                mRunning = true;
            }
        }

        /**
         * Removes the message already queued, so a start within the same interval runs one cycle.
         */
        void stop() {
            removeMessages(MSG_ID_TIMEOUT);
            mRunning = false;
        }

        @Override
        public void handleMessage(Message msg) {
            // Checking mRunning as well means a message delivered after stop does not notify.
            // Rescheduling after onTimeout spaces ticks by the interval plus the time onTimeout
            // takes.
            if (msg.what == MSG_ID_TIMEOUT && mRunning) {
                // 通知対象への通知イベントの発生
                mNotificationHandler.onTimeout();
                // 周期的に本メソッドの呼び出しが実行される様に再度ハンドラに送信
                this.sendEmptyMessageDelayed(MSG_ID_TIMEOUT, mInterval);

            }

            super.handleMessage(msg);
        }

        interface NotificationHandler {
            void onTimeout();
        }
    }

    /**
     * BLE近接スキャナのデバイス検出結果を通知するハンドラインタフェースです..
     */
    public interface ScanHandler {

        /**
         * スキャン開始時のエラー種別.
         */
        public enum BLEScannerErrorCode {
            /**
             * サポート対象外
             */
            UNSUPPORTED_MOBILE,
            /**
             * BLEが無効に設定されたまま
             */
            INVALID_MOBILE_SETTING,
            /**
             * 未知のエラー
             */
            UNKNOWN,
        }

        /**
         * Called synchronously from startScan when the device lacks BLE support or Bluetooth is
         * off. No scan is started in that case.
         */
        public void error(BLEScannerErrorCode errorCode);

        /**
         * スキャン中のデバイスを通知します.
         *
         * @param bleDevices スキャンで検出されたデバイス群
         */
        void scanned(List<BLEDevice> bleDevices);
    }
}
