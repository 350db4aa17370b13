/*
 * Sides-printed choices for a job; PrinterParams defaults to ONE_SIDE.
 */
package com.velralio.mobilesdk;

public enum PrinterParamDuplex {
    ONE_SIDE, TOP_TO_TOP, TOP_TO_BOTTOM
}
