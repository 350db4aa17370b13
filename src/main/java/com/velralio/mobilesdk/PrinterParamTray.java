/*
 * Paper source trays for a job; PrinterParams defaults to ALL.
 */
package com.velralio.mobilesdk;

public enum PrinterParamTray {
    ALL, TRAY1, TRAY2, BYPASS
}
