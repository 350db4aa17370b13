/*
 * Immutable pair of a host address string and whether it is INTERNAL or EXTERNAL, with a toString
 * that lists both fields for logging.
 */
package com.velralio.mobilesdk;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

final class HostAddressInfo {

    enum Type {
        INTERNAL, EXTERNAL
    }

    private final String mHostAddress;
    private final Type mType;

    HostAddressInfo(@Nonnull String address, @Nonnull Type type) {
        mHostAddress = address;
        mType = type;
    }

    @Nonnull
    String getHostAddress() {
        return mHostAddress;
    }

    @Nonnull
    Type getType() {
        return mType;
    }

    @Nonnull
    @Override
    public String toString() {
        Map<String, Object> info = new HashMap<>();
        info.put("hostAddress", mHostAddress);
        info.put("type", mType);
        return info.toString();
    }
}
