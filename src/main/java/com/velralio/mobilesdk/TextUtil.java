/*
 * String validation and formatting helpers; each boolean check returns false for null input
 * instead of throwing.
 */
package com.velralio.mobilesdk;

import javax.annotation.Nonnull;

class TextUtil {

    static boolean isLengthInRange(String text, int min, int max) {
        // Both bounds are inclusive: min 1, max 3 accepts "a" and "abc" but not "".
        return text != null && min <= text.length() && text.length() <= max;
    }

    static boolean isASCII(String text) {
        // An empty string matches "*" and so counts as ASCII.
        return text != null && text.matches("\\p{ASCII}*");
    }

    static boolean isHostAddress(String host) {
        // Only letters, digits, dots and hyphens are allowed; the "+" rejects an empty string.
        return host != null && host.matches("^[0-9a-zA-Z\\.-]+$");
    }

    static boolean isIPv4Address(String ipHost) {
        String[] addressText;

        try {
            // A null ipHost throws here, and the catch below turns that into false.
            addressText = ipHost.split("\\.");
            if (addressText.length != 4) {
                return false;
            }
            for (String address : addressText) {
                // Each part is accepted only if this conversion does not throw; its result is
                // discarded.
                NumberUtil.convertDecStringToHexString(address);
            }
        } catch (Exception e) {
            RMLogger.w("isIPv4Address", "catch Exception", e);
            return false;
        }

        return true;
    }

    @Nonnull
    static String byteToHex(@Nonnull byte[] bytes) {
        StringBuilder builder = new StringBuilder();

        for (byte b : bytes) {
            // A Byte passed to %02X prints unsigned, so {0x0A, -1} becomes "0A FF"; the trim drops
            // the last space.
            builder.append(String.format("%02X", b));
            builder.append(" ");
        }
        return builder.toString().trim();
    }
}
