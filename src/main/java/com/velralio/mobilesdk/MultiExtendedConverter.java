/*
 * Declares one conversion of a string list under a maximum length and a maximum count.
 */
package com.velralio.mobilesdk;

import java.util.ArrayList;

/**
 * @hide
 */
interface MultiExtendedConverter {

    ArrayList<String> convert(ArrayList<String> strings, int maxLength, int maxCount);
}
