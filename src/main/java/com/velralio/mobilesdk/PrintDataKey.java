/*
 * Typed key for PrintDataParameter entries that also validates the value stored under it. The
 * private constructor means subclasses can only be declared inside this class, and PASSWORD is the
 * one defined here. validate records its outcome in mLastError, and PrintDataParameter.put reads
 * that message right after a failed validate to build its exception. Since PASSWORD is a single
 * static instance, its message is shared by every caller.
 */
package com.velralio.mobilesdk;

public abstract class PrintDataKey<T> {

    private String mLastError = "";

    public static final PrintDataKey<String> PASSWORD
            = new PrintDataKey<String>() {
        private static final int PASSWORD_LENGTH_MIN = 0;
        private static final int PASSWORD_LENGTH_MAX = 64;
        private static final String INVALID_PASSWORD_MESSAGE =
                "password must not be null, and its length must not be over 64 characters";

        @Override
        boolean validate(String value) {
            // Length bounds 0 and 64 are passed to TextUtil.isLengthInRange.
            if (!TextUtil.isLengthInRange(value, PASSWORD_LENGTH_MIN, PASSWORD_LENGTH_MAX)) {
                setLastErrorMessage(INVALID_PASSWORD_MESSAGE);
                return false;
            }

            // Clears any message left by an earlier failure.
            setLastErrorMessage("");
            return true;
        }
    };

    private PrintDataKey() {}

    String getLastErrorMessage() {
        return mLastError;
    }

    protected void setLastErrorMessage(String message) {
        mLastError = message;
    }

    abstract boolean validate(T value);
}
