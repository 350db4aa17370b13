/*
 * Does for a FragmentActivity what NFCAppCompatActivity does for an AppCompatActivity: NFC tag
 * intents that arrive in onNewIntent go to the reader or writer registered last. Each setter
 * clears the other field, so a tag is parsed or written, never both. Intents with other actions
 * are only logged as a warning.
 */
package com.velralio.mobilesdk;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.support.v4.app.FragmentActivity;

/**
 * @hide
 */
public class NFCFragmentActivity extends FragmentActivity {

    private NFCReader mReader;
    private NFCWriter mWriter;

    void setReader(NFCReader reader) {
        this.mReader = reader;
        // Clearing the writer means a later tag is parsed and not written, until setWriter is
        // called again.
        this.mWriter = null;
    }

    void setWriter(NFCWriter writer) {
        this.mReader = null;
        this.mWriter = writer;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if(null!=intent){
            RMLogger.i("NFCFragmentActivity#onNewIntent", intent.toString());
        }
        String action = intent.getAction();
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {

            if (mReader != null) {
                mReader.parse(intent);
            }
            if (mWriter != null) {
                mWriter.writeToTag(intent);
            }

        } else {
            RMLogger.w("NFCFragmentActivity#onNewIntent", "Intent action is not supported");
        }
    }
}
