/*
 * BLEService implementation that scans through BluetoothAdapter.startLeScan with an
 * LeScanCallback, feeding every result into the base class's onScan for smoothing and listener
 * dispatch. The adapter comes from the system BluetoothManager. Only when one is found does the
 * constructor move the state to STOP, which is what makes startScan effective.
 */
package com.velralio.mobilesdk;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;

@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
class BLEServiceJellyBeanMR2 extends BLEService {

    /**
     * The same callback instance is passed to startLeScan and stopLeScan, so stopLeScan can match
     * the running scan.
     */
    @SuppressLint("NewApi")
    private final BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
                    BLEServiceJellyBeanMR2.this.onScan(bluetoothDevice, rssi, scanRecord);
                }
            };

    private final BluetoothAdapter mBluetoothAdapter;

    boolean isSupported() {
        return true;
    }

    boolean isEnabled() {
        // With no adapter, Bluetooth is reported as disabled.
        return mBluetoothAdapter != null ? mBluetoothAdapter.isEnabled() : false;
    }

    void scanStart() {
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        }
    }

    void scanStop() {
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    BLEServiceJellyBeanMR2(Context context) {
        super(context);
        BluetoothManager manager = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        if (manager != null) {
            this.mBluetoothAdapter = manager.getAdapter();
        } else {
            this.mBluetoothAdapter = null;
        }
        // Without an adapter the state stays INIT, so startScan has no effect.
        if (mBluetoothAdapter != null) {
            setState(State.STOP);
        }
    }
}
