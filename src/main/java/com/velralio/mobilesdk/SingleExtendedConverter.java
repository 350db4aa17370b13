/*
 * Declares a Bitmap transform driven by an extra string parameter.
 */
package com.velralio.mobilesdk;

import android.graphics.Bitmap;

interface SingleExtendedConverter {
    Bitmap convert(Bitmap img, String extParameter);
}
