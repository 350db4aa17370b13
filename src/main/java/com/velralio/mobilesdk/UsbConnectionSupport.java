/*
 * Static helpers that turn a USB device list and parsed machine information into the values the
 * reader needs. getRicohMachine picks a device by vendor ID, getPDLList maps language strings to
 * PDL types, and getProductName picks a model name, falling back to a resource. The information
 * map is keyed by upper-case names such as PRODUCTNAME and LANGUAGES, each holding a list of
 * strings. The private constructor keeps the class from being instantiated.
 */
package com.velralio.mobilesdk;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

class UsbConnectionSupport {
    private static final String TAG = UsbConnectionSupport.class.getSimpleName();
    private static final int RICOH_VENDER_ID = 1482;

    private static final String PRODUCT_NAME_KEY = "PRODUCTNAME";
    private static final String INVALID_PRODUCTNAME = "LANGUAGE ERROR";
    private static final String[] INFO_KEYS_PDL = {"LANGUAGES", "LANGUAGE"};
    private static final String RICOH_MANUFACTURER_NAME = "RICOH";

    private UsbConnectionSupport() {

    }

    /**
     * Returns the first device, in list order, whose vendor ID equals RICOH_VENDER_ID. A null
     * list, an empty list or a list with no match gives null.
     */
    public static UsbDevice getRicohMachine(final List<UsbDevice> deviceList) {
        if (deviceList == null || deviceList.size() == 0)
            return null;

        for (UsbDevice device : deviceList) {
            if (device.getVendorId() == RICOH_VENDER_ID) {
                return device;
            }
        }
        return null;
    }

    public static ArrayList<ExtendedInfo.PDLType> getPDLList(final Map<String, List<String>> infomation) {

        Log.i(TAG, "Start extract pdl list from usb machine info");

        List<String> values = null;
        // LANGUAGES is tried before LANGUAGE, and only the first key present is used. A key that
        // is present but mapped to null still gives an empty result.
        for (String key : INFO_KEYS_PDL) {
            if (infomation.containsKey(key)) {
                values = infomation.get(key);
                break;
            }
        }

        if (values == null) {
            Log.i(TAG, "pdl list not found in machine info");
            return new ArrayList<>();
        }

        // A set drops duplicates, so two PCL entries yield one PCL6. The returned list follows
        // hash order, not the order of the values, and values matching no prefix are ignored.
        Set<ExtendedInfo.PDLType> set = new HashSet<>();

        for (String v : values) {
            if (v.startsWith("PCL")) {
                Log.i(TAG, "PCL is supported");
                set.add(ExtendedInfo.PDLType.PCL6);
            } else if (v.startsWith("RPCS RASTER")) {
                Log.i(TAG, "RPCSR is supported");
                set.add(ExtendedInfo.PDLType.RPCSR);
            } else if (v.startsWith("RPCS")) {
                Log.i(TAG, "RPCS is supported");
                set.add(ExtendedInfo.PDLType.RPCS);
            } else if (v.startsWith("PDF")) {
                Log.i(TAG, "PDF is supported");
                set.add(ExtendedInfo.PDLType.PDF);
            } else if (v.startsWith("WINSTYLER")) {
                Log.i(TAG, "DDST is supported");
                set.add(ExtendedInfo.PDLType.DDST);
            }
        }

        Log.i(TAG, "Finished extract pdl list from usb machine info");

        return new ArrayList<>(set);
    }

    public static String getProductNameKey() {
        return PRODUCT_NAME_KEY;
    }

    @Nonnull
    public static String getProductName(Context context, Map<String, List<String>> infomation) {

        if (infomation == null) {
            return "";
        }

        // A null map gives an empty name. A missing or empty PRODUCTNAME list, or a first value
        // that is empty or equals LANGUAGE ERROR ignoring case, falls back to the first string of
        // a string-array resource. Only the first value of the list is ever read.
        if (infomation.get(PRODUCT_NAME_KEY) == null || infomation.get(PRODUCT_NAME_KEY).isEmpty()) {
            return getProductNameSpecial(context);
        }
        String productName = infomation.get(PRODUCT_NAME_KEY).get(0);
        if (TextUtils.isEmpty(productName) || productName.equalsIgnoreCase(INVALID_PRODUCTNAME))
            return getProductNameSpecial(context);
        else {
            return productName;
        }
    }

    @Nonnull
    private static String getProductNameSpecial(Context context) {
        String[] productNames = context.getResources().getStringArray(R.array.oem_printer_rinmei_mf2);
        return productNames[0];
    }
}
