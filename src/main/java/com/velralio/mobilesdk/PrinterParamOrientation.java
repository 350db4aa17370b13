/*
 * Page orientations; PrinterHelper reads the setting only for non-PDF input.
 */
package com.velralio.mobilesdk;

public enum PrinterParamOrientation {
    LANDSCAPE, PORTRAIT
}
