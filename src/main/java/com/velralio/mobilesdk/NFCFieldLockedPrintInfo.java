/*
 * Builds the fixed-size fields that carry a locked print job's data on an NFC tag, in declaration
 * order, each turning a LockedPrintInfo into bytes. Every constant shares the same version range,
 * from _pw1 to the current version. So values(version) returns either all four fields or none, and
 * getAllSize gives 3+3+128+3 = 137 or 0.
 */
package com.velralio.mobilesdk;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

enum NFCFieldLockedPrintInfo {
    FORMAT(3) {
        @Override
        @Nonnull byte[] getWriteValue(@Nonnull LockedPrintInfo printInfo) {
            return FORMAT_VALUE.getBytes();
        }
    },
    VERSION(3) {
        @Override
        @Nonnull byte[] getWriteValue(@Nonnull LockedPrintInfo printInfo) {
            // Writes the writer's target version, not the version passed in for filtering.
            return NFCVersionLockedPrintInfo.getWriteVersion().getCodeStr().getBytes();
        }
    },
    PASSWORD(128) {
        @Override
        @Nonnull byte[] getWriteValue(@Nonnull LockedPrintInfo printInfo) {
            // A null or empty password is written as zero bytes rather than failing.
            String password = TextUtils.isEmpty(printInfo.getPassword()) ? "" : printInfo.getPassword();
            return password.getBytes();
        }
    },
    DEVICE_TYPE(3) {
        @Override
        @Nonnull byte[] getWriteValue(@Nonnull LockedPrintInfo printInfo) {
            // The device type is the fixed "mfp" value, whatever the print info holds.
            return DEVICE_TYPE_VALUE.getBytes();
        }
    };

    private static final String FORMAT_VALUE = "RNF";
    private static final String DEVICE_TYPE_VALUE = "mfp";
    /**
     * The same bounds apply to every constant, unlike the per-field ranges for device info.
     */
    @Nonnull private final NFCVersionLockedPrintInfo mMinEnabledVersion = NFCVersionLockedPrintInfo._pw1;
    @Nonnull private final NFCVersionLockedPrintInfo mMaxEnabledVersion = NFCVersionLockedPrintInfo.getCurrentVersion();
    private final int mSize;

    NFCFieldLockedPrintInfo(int size) {
        mSize = size;
    }

    abstract @Nonnull byte[] getWriteValue(@Nonnull LockedPrintInfo printInfo);

    @Nonnull static NFCFieldLockedPrintInfo[] values(@Nonnull NFCVersionLockedPrintInfo nfcVersion) {
        NFCFieldLockedPrintInfo[] values = values();
        List<NFCFieldLockedPrintInfo> valueList = new ArrayList<>();
        for (NFCFieldLockedPrintInfo value : values) {
            if (value.enabled(nfcVersion)) {
                valueList.add(value);
            }
        }
        return valueList.toArray(new NFCFieldLockedPrintInfo[valueList.size()]);
    }

    static int getAllSize(@Nonnull NFCVersionLockedPrintInfo nfcVersion) {
        NFCFieldLockedPrintInfo[] values = values(nfcVersion);
        int size = 0;
        for (NFCFieldLockedPrintInfo value : values) {
            size += value.getSize();
        }
        return size;
    }

    int getSize() {
        return mSize;
    }

    /**
     * Compares numeric codes, inclusive at both ends.
     */
    private boolean enabled(@Nonnull NFCVersionLockedPrintInfo nfcVersion) {
        int version = nfcVersion.getCode();
        return version >= mMinEnabledVersion.getCode() && version <= mMaxEnabledVersion.getCode();
    }
}
