/*
 * Defines the version of locked-print info data: only "pw1", with code 1. It serves as both the
 * current read version and the written version, unlike device-info versions, where the two differ.
 */
package com.velralio.mobilesdk;

import javax.annotation.Nonnull;

/**
 * This enum class defines the version variety.
 */
enum NFCVersionLockedPrintInfo {

    /**
     * Version pw1.
     */
    _pw1("pw1", 1);

    private final String mCodeStr;
    private final int mCode;

    NFCVersionLockedPrintInfo(@Nonnull String codeStr, int code) {
        this.mCodeStr = codeStr;
        this.mCode = code;
    }

    @Nonnull
    static NFCVersionLockedPrintInfo getCurrentVersion() {
        return _pw1;
    }

    @Nonnull
    static NFCVersionLockedPrintInfo getWriteVersion() {
        return _pw1;
    }

    @Nonnull
    String getCodeStr() {
        return mCodeStr;
    }

    int getCode() {
        return mCode;
    }
}
