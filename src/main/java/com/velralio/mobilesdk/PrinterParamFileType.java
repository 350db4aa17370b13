/*
 * Input kinds; only PDF switches PrinterHelper to its PDF branch.
 */
package com.velralio.mobilesdk;

enum PrinterParamFileType {
    JPEG, PDF, PNG, UNKNOWN
}
