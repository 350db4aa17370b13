package com.velralio.mobilesdk;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Class that has information about locked print
 */
final class LockedPrintInfo {

    /**
     * Message on IllegalArgumentException
     */
    private static final String ILLEGAL_PASSWORD_MESSAGE = "'password' must not be null.";

    /**
     * Locked print password
     */
    private String mPassword;

    /**
     * The constructor is private so instances come only from create(), which keeps mPassword
     * non-null as getPassword promises.
     */
    private LockedPrintInfo() {}

    /**
     * create method
     * @param password print job password
     * @return LockedPrintInfo instance
     */
    static LockedPrintInfo create(@Nonnull String password) throws IllegalArgumentException {

        // Only null is rejected. An empty password is accepted.
        if (password == null) {
            throw new IllegalArgumentException(ILLEGAL_PASSWORD_MESSAGE);
        }

        LockedPrintInfo lockedPrintInfo = new LockedPrintInfo();
        lockedPrintInfo.mPassword = password;
        return lockedPrintInfo;
    }

    /**
     * Retrieve locked print password
     *
     * @return password
     */
    @Nonnull
    String getPassword() {
        return mPassword;
    }

    /**
     * Return info as string
     *
     * @return Print information
     */
    @Override
    @Nonnull
    public String toString() {
        Map<String, String> objectMap = new HashMap<String, String>();
        if (null != mPassword) {
            // The password is masked so toString output can go to logs.
            objectMap.put("password", RMLogger.maskString(mPassword));
        }
        return objectMap.toString();
    }
}
