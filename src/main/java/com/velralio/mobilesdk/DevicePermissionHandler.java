/*
 * Callbacks telling whether access to a USB device was granted or denied.
 */
package com.velralio.mobilesdk;

import android.hardware.usb.UsbDevice;

interface DevicePermissionHandler {
    void onGranted(UsbDevice device);
    void onDenied(UsbDevice device);
}
