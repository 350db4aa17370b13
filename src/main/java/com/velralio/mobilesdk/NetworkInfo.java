package com.velralio.mobilesdk;

import android.support.annotation.Size;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Holds network information.
 */

public final class NetworkInfo {
    private static final String ILLEGAL_HOST_NAME_MESSAGE = "'hostName' must consist only half-width English numbers"
            + " and '-'(hyphen) and '.'(dot),"
            + " and the character length of 'hostName' must be 1 to 127.";
    private static final int MAX_LENGTH_OF_HOST_NAME = 127;
    private static final int MIN_LENGTH_OF_HOST_NAME = 1;

    private String mHostName = null;

    /**
     * Creates an instance of {@code NetworkInfo}.
     * @param hostName the host name. not null.
     * @return an instance of {@code NetworkInfo}.
     * @throws IllegalArgumentException
     *             if {@code hostName} is illegal.
     */
    public static NetworkInfo create(@Size(max = MAX_LENGTH_OF_HOST_NAME, min = MIN_LENGTH_OF_HOST_NAME) String hostName)
            throws IllegalArgumentException {
        NetworkInfo inst = new NetworkInfo();
        if (!TextUtil.isLengthInRange(hostName, MIN_LENGTH_OF_HOST_NAME, MAX_LENGTH_OF_HOST_NAME)) {
            throw new IllegalArgumentException(ILLEGAL_HOST_NAME_MESSAGE);
        }

        if (!TextUtil.isHostAddress(hostName)) {
            throw new IllegalArgumentException(ILLEGAL_HOST_NAME_MESSAGE);
        }

        inst.mHostName = hostName;
        return inst;
    }

    @Nonnull
    /**
     * Gets host name.
     * @return host name.
     */
    public String getHostName() {
        return mHostName;
    }

    /**
     * Package-private constructor.
     */
    NetworkInfo() {
    }

    void setHostName(String hostname) {
        mHostName = hostname;
    }

    @Override
    @Nonnull
    public String toString() {
        Map<String, String> map = new HashMap<>();
        if (mHostName != null) {
            map.put("hostname", RMLogger.maskString(mHostName));
        }
        return map.toString();
    }
}
