/*
 * Failure kinds of USB transfers; USBClient maps each to a PrintServiceClientError.
 */
package com.velralio.mobilesdk;

enum UsbConnectionError {
    CONNECTION_FAILED,
    DEVICE_OPEN_FAILED,
    NOT_PERMITTED,
    IMCOMPLETED_TRANSFERRED,
    TRANSFER_FAILED,
    NODATA_RECEIVED,
    UNKNOWN
}
