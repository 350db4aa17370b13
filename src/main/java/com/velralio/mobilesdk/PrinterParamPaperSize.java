/*
 * Paper sizes a job can request; PrinterParams defaults to A4.
 */
package com.velralio.mobilesdk;

public enum PrinterParamPaperSize {
    A4, A5, A3, B4, B5, HALF_LETTER, LETTER, DOUBLE_LETTER, LEGAL, ORIGINAL_SIZE, J_POSTCARD
}
