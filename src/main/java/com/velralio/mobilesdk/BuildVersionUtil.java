/*
 * Reports whether the running Android API level is at least the given one.
 */
package com.velralio.mobilesdk;

import android.os.Build;

final class BuildVersionUtil {
    private BuildVersionUtil() {
    }

    static boolean isAndOver(int version) {
        return Build.VERSION.SDK_INT >= version;
    }
}
