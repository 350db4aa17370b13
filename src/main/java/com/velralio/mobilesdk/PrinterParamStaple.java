/*
 * Staple positions for a job; PrinterParams defaults to NONE.
 */
package com.velralio.mobilesdk;

public enum PrinterParamStaple {
    NONE, LEFT_TOP, RIGHT_TOP, LEFT2, TOP2, RIGHT2
}
