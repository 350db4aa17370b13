/*
 * Decides whether an RSSI counts as a touch against a threshold shared by all instances, and
 * smooths readings with a per-instance median over the last three values.
 */
package com.velralio.mobilesdk;

import android.os.Build;

import java.util.concurrent.LinkedBlockingQueue;

class BLETouchRecognizer {
    private final LinkedBlockingQueue<Integer> mRSSIQueue = new LinkedBlockingQueue<>(3);
    private static float sCalibration = BLEProximity.DeviceSensitivity.LOW.getRSSIValue();

    /**
     * Adds the offset of the first enum entry whose model equals Build.MODEL; for example,
     * calibration -70 on a "Nexus 6" is stored as -75, while on an unlisted model it stays -70.
     */
    static void setCalibration(float calibration) {
        for (PoorSensitivityDevice device : PoorSensitivityDevice.values()) {
            if (Build.MODEL.equals(device.getModel())) {
                calibration += device.getDifferenceStandardCalibration();
                break;
            }
        }

        sCalibration = calibration;
    }

    boolean isTouched(int rssi) {
        return rssi > getTouchedRssiValue();
    }

    int getRSSIMedian(int rssi) throws UnsupportedOperationException {
        // The queue holds three values; when it is full, offer returns false, so the oldest value
        // is dropped first to keep a sliding window of the latest three.
        if (!mRSSIQueue.offer(rssi)) {
            mRSSIQueue.poll();
            mRSSIQueue.offer(rssi);
        }

        if (mRSSIQueue.size() < 3) {
            throw new UnsupportedOperationException();
        }

        Integer[] rssiArray = mRSSIQueue.toArray(new Integer[mRSSIQueue.size()]);
        int first = rssiArray[0];
        int second = rssiArray[1];
        int third = rssiArray[2];

        // Median of three by comparison, oldest first: for -60, -70, -65 the first is >= the
        // second, the second is < the third, and the first is > the third, so -65 is returned.
        if (first >= second) {
            if (second >= third) {
                return second;
            }
            return first > third ? third : first;
        }

        if (first > third) {
            return first;
        }

        return second > third ? third : second;
    }

    private static float getTouchedRssiValue() {
        return sCalibration;
    }

    private enum PoorSensitivityDevice {
        NEXUS_6("Nexus 6", -5.0f),
        NEXUS_6P("Nexus 6P", -5.0f);

        private String mModel;
        private float mDifferenceStandardCalibration;

        PoorSensitivityDevice(String model, float difference) {
            mModel = model;
            mDifferenceStandardCalibration = difference;
        }

        String getModel() {
            return mModel;
        }

        float getDifferenceStandardCalibration() {
            return mDifferenceStandardCalibration;
        }
    }
}
