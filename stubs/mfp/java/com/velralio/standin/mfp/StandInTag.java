// Stand-in for the MFP's NFC Forum type 2 tag: the Tag Android hands an app, keeping the NDEF message written to it.
package com.velralio.standin.mfp;

import android.content.Intent;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class StandInTag implements InvocationHandler {

    private static final int SUCCESS = 0;
    private static final int MAX_SIZE = 868;

    private volatile NdefMessage mMessage;
    private int mWrites;

    public StandInTag(NdefMessage message) {
        mMessage = message;
    }

    public NdefMessage getMessage() {
        return mMessage;
    }

    public synchronized int getWrites() {
        return mWrites;
    }

    /** The intent Android delivers when the phone touches this tag. */
    public Intent touch() {
        Bundle ndef = new Bundle();
        ndef.putParcelable(Ndef.EXTRA_NDEF_MSG, mMessage);
        ndef.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, MAX_SIZE);
        ndef.putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_WRITE);
        ndef.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
        INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(),
                new Class<?>[]{INfcTag.class}, this);
        Tag tag = new Tag(new byte[]{0x04, 0x52, 0x49, 0x43, 0x4f, 0x48, 0x01}, new int[]{TagTechnology.NDEF},
                new Bundle[]{ndef}, 1, 0L, service);
        // Robolectric's ShadowBasicTagTechnology.connect() leaves the tag unbound, so the tag comes bound to NDEF
        tag.setConnectedTechnology(TagTechnology.NDEF);
        Intent intent = new Intent(mMessage == null ? NfcAdapter.ACTION_TECH_DISCOVERED : NfcAdapter.ACTION_NDEF_DISCOVERED);
        intent.putExtra(NfcAdapter.EXTRA_TAG, tag);
        if (mMessage != null) {
            intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{mMessage});
        }
        return intent;
    }

    @Override
    public synchronized Object invoke(Object proxy, Method method, Object[] args) {
        switch (method.getName()) {
            case "ndefWrite":
                // Takes any message with no check against MAX_SIZE, so a write that a real tag of
                // that capacity would refuse still succeeds here.
                mMessage = (NdefMessage) args[1];
                mWrites++;
                return SUCCESS;
            case "ndefRead":
                return mMessage;
            case "isNdef":
            case "isPresent":
            case "ndefIsWritable":
            case "isTagUpToDate":
                return true;
            case "getMaxTransceiveLength":
                return MAX_SIZE;
            case "hashCode":
                return System.identityHashCode(proxy);
            case "equals":
                return proxy == args[0];
            case "toString":
                return "StandInTag";
            // Other calls, such as connect or transceive, do nothing here: int results report
            // SUCCESS, booleans false and all others null.
            default:
                Class<?> type = method.getReturnType();
                return type == int.class ? SUCCESS : type == boolean.class ? Boolean.FALSE : null;
        }
    }
}
