/*
 * Converts between hex strings, decimal strings and int values with Integer parsing, returning
 * null from the string-to-string methods when parsing fails.
 */
package com.velralio.mobilesdk;

import android.text.TextUtils;

/**
 * Utility class that number operation.
 */
class NumberUtil {
    private NumberUtil() {
    }
    
    /**
     * Null, empty or non-hex input gives null. Example: "ff" gives "255", while "ffffffff" exceeds
     * int range, so parseInt throws and the result is null.
     */
    static String convertHexStringToDecString(String hexString) {
        
        int number = 0;
        
        try {
            number = convertHexStringToNumber(hexString);
        } catch (NumberFormatException e) {
            RMLogger.e("convertHexStringToDecString", "NumberFormatException", e);
            return null;
        }

        return String.valueOf(number);
    }
    
    /**
     * A null or non-numeric string makes parseInt throw NumberFormatException, and the method
     * returns null. Example: "12" gives "c".
     */
    static String convertDecStringToHexString(String decString) {
        
        String hexString = null;
        
        try {
            int number = Integer.parseInt(decString);
            hexString = convertNumberToHexString(number);
        } catch (NumberFormatException e) {
            RMLogger.e("convertHexStringToDecString", "NumberFormatException", e);
            return null;
        }
        
        return hexString;
    }
    
    /**
     * The output has lowercase digits and no prefix, and negatives are read as unsigned, so -1
     * gives "ffffffff".
     */
    static String convertNumberToHexString(int number) {

        return Integer.toHexString(number);
    }

    static int convertHexStringToNumber(String hexString) throws NumberFormatException {
        // isEmpty covers both null and "", so these throw the same NumberFormatException that
        // parseInt would throw for bad digits.
        if (TextUtils.isEmpty(hexString)) {
            throw new NumberFormatException();
        }
        return Integer.parseInt(hexString, 16);
    }
    
    static int convertDecStringToNumber(String decString) throws NumberFormatException {
        if (TextUtils.isEmpty(decString)) {
            throw new NumberFormatException();
        }
        return Integer.parseInt(decString, 10);
    }
}
