/*
 * Drives one BLE peripheral from scanning through connection and service discovery, reporting each
 * step to a SearchHandler. start begins a scan through BLEService, and scan results are forwarded
 * to the handler. When connecting is enabled, a touch event stops the scan, wraps the device in a
 * BLEDevice and connects. From then on, BLEDevice state changes move the flow: connected starts
 * discovery, discovery hands the service UUID list to the handler, and a disconnect triggers a new
 * connect. mState records the phase and decides what start and stop do.
 */
package com.velralio.mobilesdk;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nonnull;

class BLEDeviceSearcher {
    private Context mContext;
    /**
     * When false, touch events are ignored and the searcher only scans.
     */
    private boolean mIsConnectDevice;
    private BLEService mBleService;
    private BLEDevice mBleDevice;
    /**
     * stopScan and disconnect set STOP, startScan sets SCANNING, connect sets CONNECTING, and
     * discoverService sets DISCOVERING.
     */
    private State mState = State.STOP;
    private SearchHandler mHandler;

    private BLEService.Listener mBleServiceListener = new BLEService.Listener() {
        @Override
        public void onScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
            if (mHandler != null) {
                RMLogger.i("BLEService.Listener#onScan", "[ble scan] device : " + bluetoothDevice.getName());
                RMLogger.i("BLEService.Listener#onScan", "[ble scan] rssi : " + rssi);
                mHandler.scan(bluetoothDevice, rssi, scanRecord);
            }
        }

        @Override
        public void onTouch(BluetoothDevice bluetoothDevice) {
            if (!mIsConnectDevice) {
                return;
            }
            if (mHandler != null) {
                RMLogger.i("BLEService.Listener#onTouch", bluetoothDevice.getName());
                mHandler.touch(bluetoothDevice);
            }
            // The scan stops before connecting: stopScan sets STOP, and connect then sets
            // CONNECTING.
            stopScan();
            mBleDevice = new BLEDevice(mContext, bluetoothDevice);
            connect();
        }
    };

    private final BLEDevice.Listener mBleDeviceListener = new BLEDevice.Listener() {
        @Override
        public void onStateChange(BLEDevice.State state) {
            // Once disconnect clears mBleDevice, late state events from the old device are
            // ignored.
            if (mBleDevice == null) {
                return;
            }
            switch (state) {
                case CONNECTED:
                    discoverService();
                    break;
                case DISCOVERED:
                    if (mHandler != null) {
                        // The state stays DISCOVERING after this, so a later stop still
                        // disconnects the device.
                        mHandler.connect(mBleDevice, getServiceUUIDs(mBleDevice.getBluetoothGattService()));
                    }
                    break;
                case DISCONNECTED:
                    // A dropped connection is retried with the same device instead of returning to
                    // scanning.
                    connect();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * start acts only in STOP, so start calls made while scanning or connecting are ignored. stop
     * stops the scan in SCANNING, disconnects in CONNECTING or DISCOVERING, and does nothing in
     * STOP.
     */
    enum State {
        STOP {

            @Override
            void start(BLEDeviceSearcher self) {
                self.startScan();
            }

            @Override
            void stop(BLEDeviceSearcher self) {
            }
        },
        SCANNING {
            @Override
            void stop(BLEDeviceSearcher self) {
                self.stopScan();
            }

            @Override
            void start(BLEDeviceSearcher self) {
            }
        },
        CONNECTING {
            @Override
            void stop(BLEDeviceSearcher self) {
                self.disconnect();
            }

            @Override
            void start(BLEDeviceSearcher self) {
            }
        },
        DISCOVERING {
            @Override
            void stop(BLEDeviceSearcher self) {
                self.disconnect();
            }

            @Override
            void start(BLEDeviceSearcher self) {
            }
        };

        abstract void start(BLEDeviceSearcher self);

        abstract void stop(BLEDeviceSearcher self);
    }

    interface SearchHandler {
        void scan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord);

        void touch(BluetoothDevice bluetoothDevice);

        void connect(BLEDevice bleDevice, List<UUID> serviceUUIDList);
    }

    /**
     * BLEペリフェラルのスキャンとタッチイベント/接続/サービス探索を行うクラスのコンストラクタです.
     * BLEService.ScanMode は BuildVersionUtil.isAndOver(21) == true の場合にのみ有効です.
     *
     * @param context       コンテキスト
     * @param isConnectDevice BLE接続を行う場合 true
     * @param scanMode      スキャン間隔設定
     */
    BLEDeviceSearcher(@Nonnull Context context, boolean isConnectDevice, @Nonnull BLEService.ScanMode scanMode) {
        this.mContext = context;
        this.mIsConnectDevice = isConnectDevice;
        mBleService = BLEService.create(context, scanMode);
    }

    /**
     * BLEペリフェラルのスキャンとタッチイベント/接続/サービス探索を行うクラスのコンストラクタです.
     *
     * @param context       コンテキスト
     * @param isConnectDevice BLE接続を行う場合 true
     */
    BLEDeviceSearcher(@Nonnull Context context, boolean isConnectDevice) {
        this(context, isConnectDevice, BLEService.ScanMode.LOW_POWER);
    }

    /**
     * BLEペリフェラルスキャンを開始します.
     * @param handler スキャン結果通知先
     */
    void start(SearchHandler handler) {
        // The handler is replaced even when the current state ignores start.
        mHandler = handler;
        mState.start(this);
    }

    /**
     * BLEペリフェラルスキャンを停止します.
     */
    void stop() {
        mState.stop(this);
    }

    /**
     * Connects directly to a known device without scanning. Returns false and changes nothing
     * unless the searcher is in STOP.
     */
    boolean connect(SearchHandler handler, BLEDevice device) {
        if (mState != State.STOP) {
            return false;
        }
        mHandler = handler;
        this.mBleDevice = device;
        connect();
        return true;
    }

    State getState() {
        return mState;
    }

    private void startScan() {
        if (mBleService != null) {
            RMLogger.i("startScan", "[ble scan] start search peripheral");
            // The listener is registered before the scan starts so that early results reach it.
            mBleService.register(mBleServiceListener);
            mBleService.startScan();
            mState = State.SCANNING;
        }
    }

     private void stopScan() {
        if (mBleService != null) {
            RMLogger.i("stopScan", "[ble scan] stop search");
            mBleService.unregister(mBleServiceListener);
            mBleService.stopScan();
            mState = State.STOP;
        }
    }

    private void connect() {
        if (mBleDevice != null) {
            RMLogger.i("connect", "[ble connect] start device connection");
            // The listener is registered before connectGatt so that state changes from this
            // connection reach mBleDeviceListener.
            mBleDevice.register(mBleDeviceListener);
            mBleDevice.connectGatt(false);
            mState = State.CONNECTING;
        }
    }

    private void disconnect() {
        if (mBleDevice != null) {
            RMLogger.i("disconnect", "[ble connect] disconnect device");
            mBleDevice.unregister(mBleDeviceListener);
            mBleDevice.disconnectGatt();
            // Clearing the device makes mBleDeviceListener ignore further events, so a later
            // DISCONNECTED no longer reconnects.
            mBleDevice = null;
            mState = State.STOP;
        }
    }

    private void discoverService() {
        if (mBleDevice != null) {
            RMLogger.i("discoverService", "[ble connect] start services discovery");
            mBleDevice.discoverServices();
            mState = State.DISCOVERING;
        }
    }

    @SuppressLint("NewApi")
    private List<UUID> getServiceUUIDs(List<BluetoothGattService> serviceList) {
        // Returns null rather than an empty list when no service list is available, and the
        // handler's connect receives that null.
        if (serviceList == null) {
            return null;
        }
        List<UUID> serviceUUIDList = new ArrayList<>();
        for (BluetoothGattService service : serviceList) {
            serviceUUIDList.add(service.getUuid());
        }
        return serviceUUIDList;
    }
}
