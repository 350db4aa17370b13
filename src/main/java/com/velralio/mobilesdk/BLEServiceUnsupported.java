/*
 * Implements BLEService as a no-op: it reports Bluetooth LE as neither supported nor enabled, and
 * its scan start and stop calls do nothing.
 */
package com.velralio.mobilesdk;

import android.content.Context;

class BLEServiceUnsupported extends BLEService {
    @Override
    boolean isEnabled() {
        return false;
    }

    @Override
    boolean isSupported() {
        return false;
    }

    @Override
    void scanStart() {

    }

    @Override
    void scanStop() {

    }

    BLEServiceUnsupported(Context context) {
        super(context);
    }
}
