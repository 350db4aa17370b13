/*
 * Relays USB broadcasts to registered callbacks: attach and detach events go to every
 * DeviceAttachedHandler, and permission results go to the handler stored for that device.
 * requestDevicePermission stores the handler before it asks UsbManager, so the answer, which
 * arrives later as ACTION_USB_PERMISSION, can find it. createIntentFilter lists the three actions
 * that onReceive handles, for use when this receiver is registered.
 */
package com.velralio.mobilesdk;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class UsbBroadcastReceiver extends BroadcastReceiver {

    /**
     * The custom action the permission PendingIntent carries back to onReceive.
     */
    private static final String ACTION_USB_PERMISSION = "com.android.usbdevicemanager.USB_PERMISSION";
    private static final String TAG = "UsbBroadcastReceiver";

    private final Context mContext;
    private final UsbManager mUsbManager;
    /**
     * Duplicates are allowed, and each copy is called once per event.
     */
    private final List<DeviceAttachedHandler> mDeviceAttachedHandler = new ArrayList<>();
    /**
     * One handler per device; a second request for the same device replaces the first handler.
     */
    private final Map<UsbDevice, DevicePermissionHandler> mPermissionHandlers = new HashMap<>();

    UsbBroadcastReceiver(final Context context, final UsbManager usbManager) {
        mContext = context;
        mUsbManager = usbManager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // "device" is the key of UsbManager.EXTRA_DEVICE.
        UsbDevice device = intent.getParcelableExtra("device");
        final String action = intent.getAction();

        // An intent without a device is ignored whatever its action.
        if (device == null) {
            return;
        }

        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
            Log.i(TAG, "onReceive ACTION_USB_DEVICE_ATTACHED");
            for (DeviceAttachedHandler attachedHandler : mDeviceAttachedHandler) {
                attachedHandler.onAttached(device);
            }
        } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
            Log.i(TAG, "onReceive ACTION_USB_DEVICE_DETACHED");
            for (DeviceAttachedHandler attachedHandler : mDeviceAttachedHandler) {
                attachedHandler.onDetached(device);
            }
        } else if (ACTION_USB_PERMISSION.equals(action)) {
            Log.i(TAG, "onReceive ACTION_USB_PERMISSION");
            boolean permission = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
            if (permission) {
                if (mPermissionHandlers.containsKey(device)) {
                    // Handlers are one-shot: each is removed after its callback. A result for a
                    // device with no stored handler is dropped.
                    mPermissionHandlers.get(device).onGranted(device);
                    mPermissionHandlers.remove(device);
                }
            } else {
                Log.w(TAG, "permission denied for device : " + device);
                if (mPermissionHandlers.containsKey(device)) {
                    mPermissionHandlers.get(device).onDenied(device);
                    mPermissionHandlers.remove(device);
                }
            }
        } else {
            Log.w(TAG, "receive action is unknown action : " + action);
        }
    }

    void requestDevicePermission(final UsbDevice device, DevicePermissionHandler handler) {
        mPermissionHandlers.put(device, handler);

        // The permission request is posted to the main looper, so it runs after this method
        // returns.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // From Android 12 the PendingIntent must be mutable so the system can add the
                // device and the granted flag as extras.
                int pendingFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
                PendingIntent permissionIntent = PendingIntent.getBroadcast(mContext, 0,
                        new Intent(ACTION_USB_PERMISSION).setPackage(mContext.getPackageName()), pendingFlags);
                mUsbManager.requestPermission(device, permissionIntent);
            }
        });
    }

    void addDeviceAttachedHandler(DeviceAttachedHandler handler) {
        if (handler != null) {
            // A null handler is skipped, so the loops in onReceive never meet null.
            mDeviceAttachedHandler.add(handler);
        }
    }

    void removeDeviceAttachedHandler(DeviceAttachedHandler handler) {
        if (handler != null) {
            mDeviceAttachedHandler.remove(handler);
        }
    }

    /**
     * The actions match the branches in onReceive; anything else is only logged there.
     */
    static IntentFilter createIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(ACTION_USB_PERMISSION);

        return filter;
    }

}
