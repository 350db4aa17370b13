/*
 * Paper media choices, settable only inside the package; default PLAIN_OR_RECYCLED.
 */
package com.velralio.mobilesdk;

enum PrinterParamMediaType {
    PRINTER_DEFAULT, PLAIN, PLAIN_OR_RECYCLED, RECYCLED, COATED
}
