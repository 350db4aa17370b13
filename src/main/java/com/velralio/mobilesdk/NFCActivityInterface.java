/*
 * Gives access to a host activity and lets callers install an NFC reader or writer.
 */
package com.velralio.mobilesdk;

import android.app.Activity;

/**
 * @hide
 */
interface NFCActivityInterface {

    Activity getActivity();

    void setReader(NFCReader reader);

    void setWriter(NFCWriter writer);
}
