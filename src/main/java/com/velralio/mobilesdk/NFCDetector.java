/*
 * Wraps the device's NFC adapter for one activity so that tag discoveries are routed to that
 * activity while it is in front. The constructor builds a pending intent that relaunches the same
 * activity class as single top. It also builds filters for NDEF text/plain messages and plain tag
 * discovery. enableForegroundDispatch and disableForegroundDispatch then switch that routing on
 * and off, and report false when no adapter exists or the platform refuses.
 */
package com.velralio.mobilesdk;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.os.Build;

/**
 * @hide
 */
class NFCDetector {

    static final String[] SUPPORT_FORUM_TYPES =
            new String[]{"org.nfcforum.ndef.type1",
                    "org.nfcforum.ndef.type2",
                    "org.nfcforum.ndef.type3",
                    "org.nfcforum.ndef.type4"};
    private static final String ILLEGAL_ACTIVITY_MESSAGE = "'activity' must not be null.";
    private NfcAdapter mNfcAdapter;
    private PendingIntent mNfcPendingIntent;
    private IntentFilter[] mNdefExchangeFilters;
    private Activity mActivity;

    /**
     * @param activity Activity
     * @throws IllegalArgumentException if parameter 'activity' is null
     */
    NFCDetector(Activity activity) throws IllegalArgumentException {
        if (activity == null) {
            throw new IllegalArgumentException(ILLEGAL_ACTIVITY_MESSAGE);
        }
        this.mActivity = activity;

        // NFCアダプタ
        mNfcAdapter = NfcAdapter.getDefaultAdapter(activity);

        // NFC読取対応アクティビティ
        Intent intent = new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // From Android 12 a pending intent must state its mutability, and it is made mutable so
        // the system can add the tag extras when it fires. Single top makes a running instance
        // receive the intent in onNewIntent.
        int pendingFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
        mNfcPendingIntent = PendingIntent.getActivity(activity, 0, intent, pendingFlags);

        IntentFilter ndefDetected = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
        try {
            ndefDetected.addDataType("text/plain");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            RMLogger.w("NFCDetector", "IntentFilter.MalformedMimeTypeException", e);
            // If the MIME type is rejected, construction stops here and the filter array stays
            // null.
            return;
        }
        IntentFilter tagDetected = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
        mNdefExchangeFilters = new IntentFilter[]{ndefDetected, tagDetected};
    }

    /**
     * Indicates if the NFC device can be used.
     *
     * @return true NFC can be used.
     */
    boolean canUseNFC() {
        return mNfcAdapter != null && mNfcAdapter.isEnabled();
    }

    boolean isNFCSupported() {
        return mNfcAdapter != null;
    }

    /**
     * This requires a non-null adapter, so call isNFCSupported first.
     */
    boolean isNFCEnabled() {return mNfcAdapter.isEnabled(); }

    boolean enableForegroundDispatch() {
        if (mNfcAdapter == null) {
            return false;
        }
        try {
            // The platform throws IllegalStateException when the activity is not in the
            // foreground, and that case is reported as false. No tech lists are passed, only the
            // intent filters.
            mNfcAdapter.enableForegroundDispatch(mActivity, mNfcPendingIntent, mNdefExchangeFilters, null);
        } catch (IllegalStateException e) {
            RMLogger.w("enableForegroundDispatch", "IllegalStateException", e);
            return false;
        }
        return true;
    }

    boolean disableForegroundDispatch() {
        if (mNfcAdapter == null) {
            return false;
        }
        try {
            mNfcAdapter.disableForegroundDispatch(mActivity);
        } catch (IllegalStateException e) {
            RMLogger.w("disableForegroundDispatch", "IllegalStateException", e);
            return false;
        }
        return true;
    }
}
