/*
 * Wraps the Lollipop-and-later Bluetooth LE scanner behind the BLEService operations. The
 * constructor looks up the system adapter and its scanner, maps the requested ScanMode to a
 * ScanSettings constant, and sets state STOP only when an adapter exists. scanStart begins an
 * unfiltered scan in that mode and scanStop ends it; both pass the same mScanCallback instance,
 * which is how stopScan identifies the scan. Each result that passes a check on its scan record is
 * forwarded to the base class through onScan with the device, RSSI and raw advertisement bytes.
 */
package com.velralio.mobilesdk;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * An implementation for class with Lollipop version.
 */
@RequiresApi(api = android.os.Build.VERSION_CODES.LOLLIPOP)
class BLEServiceLollipop extends BLEService {
    private final BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeScanner mBluetoothLeScanner;
    /**
     * ScanSettings constant chosen in the constructor from mScanModeMap and used for every scan
     * this instance starts.
     */
    private final Integer mScanMode;

    private final Map<ScanMode, Integer> mScanModeMap = new HashMap<ScanMode, Integer>() {
        {
            put(ScanMode.LOW_POWER, ScanSettings.SCAN_MODE_LOW_POWER);
            put(ScanMode.BALANCED, ScanSettings.SCAN_MODE_BALANCED);
            put(ScanMode.LOW_LATENCY, ScanSettings.SCAN_MODE_LOW_LATENCY);
        }
    };

    @Override
    boolean isEnabled() {
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }

    @Override
    void scanStart() {
        if (mBluetoothLeScanner == null && mBluetoothAdapter != null) {
            mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
        }
        if (mBluetoothLeScanner != null) {
            ScanSettings settings = new ScanSettings.Builder()
                    .setScanMode(mScanMode)
                    .build();
            // A null filter list means the platform filters nothing, so every advertisement
            // reaches mScanCallback and the filtering is done in onScanResult.
            mBluetoothLeScanner.startScan(null, settings, mScanCallback);
        }
    }

    @Override
    void scanStop() {
        if (mBluetoothLeScanner != null) {
            mBluetoothLeScanner.stopScan(mScanCallback);
        }
    }

    BLEServiceLollipop(@Nonnull Context context, @Nonnull ScanMode scanMode) {
        super(context);
        BluetoothManager bluetoothManager = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            mBluetoothAdapter = bluetoothManager.getAdapter();
        } else {
            mBluetoothAdapter = null;
        }
        if (mBluetoothAdapter != null) {
            setState(State.STOP);
            // This can return null, for example while Bluetooth is off; scanStart then asks the
            // adapter again, and scanStop does nothing while it is null.
            mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
        } else {
            mBluetoothLeScanner = null;
        }
        mScanMode = mScanModeMap.get(scanMode);
    }

    @SuppressLint("NewApi")
    private final ScanCallback mScanCallback = new ScanCallback() {

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            ScanRecord record = result.getScanRecord();
            if (record == null) {
                return;
            }

            // Only records whose TX power field reads 0 and that carry a non-empty device name are
            // forwarded; a record without a TX power field reports Integer.MIN_VALUE and is
            // dropped, as is one whose name is null or empty.
            if (record.getTxPowerLevel() == 0 && !TextUtils.isEmpty(record.getDeviceName())) {
                BLEServiceLollipop.this.onScan(result.getDevice(), result.getRssi(), record.getBytes());
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
        }

        @Override
        public void onScanFailed(int errorCode) {
        }
    };

    @Override
    boolean isSupported() {
        return true;
    }
}
