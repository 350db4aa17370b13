/*
 * Base class for platform-specific BLE scanners. create picks an implementation by API level and
 * BLE feature, and subclasses supply scanStart and scanStop. This class runs the shared state
 * machine, RSSI smoothing and listener dispatch. Raw results enter through onScan, where a
 * per-device BLETouchRecognizer turns each RSSI into a median. Listeners receive that median on
 * the main thread, plus a touch event when the recognizer reports one. Scanning starts on a
 * background thread under this object's lock, and below API 24 a timer restarts it periodically.
 */
package com.velralio.mobilesdk;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javax.annotation.Nonnull;

/**
 * BLEペリフェラルデバイスのスキャンを行います.
 * Android 7.0 未満では300ms毎にスキャンを停止・再開します.
 * ScanMode は Android 5.0 以上でのみ有効です.
 */
abstract class BLEService {

    private final Context mContext;
    /**
     * INIT remains until a subclass moves the state to STOP, so an instance that never does so
     * never starts scanning.
     */
    private State mState = State.INIT;
    private final Map<BluetoothDevice, BLETouchRecognizer> mBluetoothDeviceMap =
            new HashMap<BluetoothDevice, BLETouchRecognizer>();
    private final Set<Listener> mListenerSet = new HashSet<Listener>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private Timer mTimer = null;

    /**
     * startScan acts only in STOP. stopScan runs stop in every state, which always leaves STOP.
     */
    enum State {
        INIT,
        STOP {
            @Override
            void startScan(BLEService self) {
                self.start();
            }
        },
        SEARCHING;

        void startScan(BLEService self) {
        }

        void stopScan(BLEService self) {
            self.stop();
        }
    }

    interface Listener {
        void onScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord);

        void onTouch(BluetoothDevice bluetoothDevice);
    }

    enum ScanMode {
        LOW_POWER,
        BALANCED,
        LOW_LATENCY,
    }

    static synchronized BLEService create(@Nonnull Context context) {
        return create(context, ScanMode.LOW_POWER);
    }

    static synchronized BLEService create(@Nonnull Context context, @Nonnull ScanMode scanMode) {
        if (!BuildVersionUtil.isAndOver(18)) {
            return new BLEServiceUnsupported(context);
        } else if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return new BLEServiceUnsupported(context);
        } else if (BuildVersionUtil.isAndOver(21)) {
            return new BLEServiceLollipop(context, scanMode);
        }
        return new BLEServiceJellyBeanMR2(context);
    }

    abstract boolean isSupported();

    abstract boolean isEnabled();

    abstract void scanStart();

    abstract void scanStop();

    synchronized void startScan() {
        mState.startScan(this);
    }

    synchronized void stopScan() {
        // Clearing the recognizers drops RSSI history, so the next scan rebuilds medians from
        // scratch.
        mBluetoothDeviceMap.clear();
        mState.stopScan(this);
    }

    synchronized void register(Listener listener) {
        if (listener != null) {
            mListenerSet.add(listener);
        }
    }

    synchronized void unregister(Listener listener) {
        Iterator<Listener> i = mListenerSet.iterator();
        while (i.hasNext()) {
            Listener l = i.next();
            // Null entries are removed too while looking for the listener.
            if (l == listener || l == null) {
                i.remove();
            }
        }
    }

    void onScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
        // Each BluetoothDevice keeps its own recognizer across results until stopScan.
        BLETouchRecognizer touchRecognizer = mBluetoothDeviceMap.get(bluetoothDevice);
        if (touchRecognizer == null) {
            touchRecognizer = new BLETouchRecognizer();
            mBluetoothDeviceMap.put(bluetoothDevice, touchRecognizer);
        }
        int median;
        try {
            median = touchRecognizer.getRSSIMedian(rssi);
        } catch (UnsupportedOperationException e) {
            RMLogger.w("BLEService#onScan", "catch UnsupportedOperationException", e);
            return;
        }
        notifyOnScan(bluetoothDevice, median, scanRecord);
        if (touchRecognizer.isTouched(median)) {
            notifyOnTouch(bluetoothDevice);
        }
    }

    synchronized void setState(State state) {
        this.mState = state;
    }

    Context getContext() {
        return mContext;
    }

    BLEService(Context context) {
        this.mContext = context.getApplicationContext();
    }

    private void notifyOnScan(final BluetoothDevice bluetoothDevice, final int rssi, final byte[] scanRecord) {
        Iterator<Listener> i = mListenerSet.iterator();
        while (i.hasNext()) {
            final Listener l = i.next();
            if (l != null) {
                // The call is posted to the main looper. The listener captured here still receives
                // it even if it is unregistered before the post runs.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        l.onScan(bluetoothDevice, rssi, scanRecord);
                    }
                });
            } else {
                i.remove();
            }
        }
    }

    private void notifyOnTouch(final BluetoothDevice bluetoothDevice) {
        Iterator<Listener> i = mListenerSet.iterator();
        while (i.hasNext()) {
            final Listener l = i.next();
            if (l != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        l.onTouch(bluetoothDevice);
                    }
                });
            } else {
                i.remove();
            }
        }
    }

    private void start() {
        // The state is set before the thread runs. A stopScan in between changes it, and the
        // thread's check below then returns without scanning.
        setState(State.SEARCHING);
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (BLEService.this) {
                    if (mState != State.SEARCHING) {
                        return;
                    }
                    scanStart();
                    // Below API 24 any earlier Timer is cancelled before a new one is created, so
                    // only one RescanTask schedule is active.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        if (mTimer != null) {
                            mTimer.cancel();
                        }
                        mTimer = new Timer();
                        mTimer.schedule(new RescanTask(), 300, 300);
                    }
                }
            }
        }).start();
    }

    private void stop() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        scanStop();
        setState(State.STOP);
    }

    /**
     * Each run stops and restarts the scan under the lock. stop cancels the Timer running this
     * task, and the thread started by start creates a new one, so each cycle uses a fresh Timer.
     */
    private class RescanTask extends TimerTask {
        @Override
        public void run() {
            synchronized (BLEService.this) {
                // If stopScan has left STOP before the task fires, the task does nothing.
                if (mState != State.SEARCHING) {
                    return;
                }
                BLEService.this.stop();
                BLEService.this.start();
            }
        }
    }
}
