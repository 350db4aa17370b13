/*
 * Resolution choices; PrinterHelper.getPrintQuality turns each into 200, 300 or 600.
 */
package com.velralio.mobilesdk;

public enum PrinterParamQuality {
    DPI_200, DPI_300, DPI_600
}
