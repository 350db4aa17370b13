/*
 * Print job kinds; PrinterParams defaults to NORMAL_PRINT.
 */
package com.velralio.mobilesdk;

public enum PrinterParamJobType {
    NORMAL_PRINT, LOCKED_PRINT
}
