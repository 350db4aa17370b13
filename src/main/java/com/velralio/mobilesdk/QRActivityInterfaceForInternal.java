/*
 * Adds reader injection and access to the backing Activity for package-internal use.
 */
package com.velralio.mobilesdk;

import android.app.Activity;

interface QRActivityInterfaceForInternal extends QRActivityInterface {
    void setQRReader(QRReader qrReader);
    Activity getActivity();
}
