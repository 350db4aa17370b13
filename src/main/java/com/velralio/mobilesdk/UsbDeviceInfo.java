/*
 * Pairs a USB device with an ExtendedInfo holding its supported PDL types and model name;
 * instances come only from create, which fills in both in one step.
 */
package com.velralio.mobilesdk;

import android.hardware.usb.UsbDevice;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * UsbDeviceとUsbDeviceから取得可能な機器情報の組を表す。
 */
class UsbDeviceInfo {

    private UsbDevice mUsbDevice;
    private final ExtendedInfo mExtendedInfo = new ExtendedInfo();

    @Nonnull
    static UsbDeviceInfo create(@Nonnull UsbDevice usbDevice, @Nonnull List<ExtendedInfo.PDLType> pdlList, @Nonnull String productName) {
        UsbDeviceInfo info = new UsbDeviceInfo();
        info.mUsbDevice = usbDevice;
        info.mExtendedInfo.setSupportedPDLTypeList(pdlList);
        info.mExtendedInfo.setModelName(productName);
        return info;
    }

    private UsbDeviceInfo() {
    }

    @Nonnull
    UsbDevice getUsbDevice() {
        return mUsbDevice;
    }

    @Nonnull
    List<ExtendedInfo.PDLType> getPdlList() {
        // Delegates to the ExtendedInfo that create filled in.
        return mExtendedInfo.getSupportedPDLTypeList();
    }

    @Nonnull
    ExtendedInfo getExtendedInfo() {
        return mExtendedInfo;
    }
}
