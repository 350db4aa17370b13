/*
 * Colour modes for a print job; PrinterParams defaults to COLOR.
 */
package com.velralio.mobilesdk;

public enum PrinterParamColor {
    COLOR, MONO
}
