/*
 * Takes a snapshot of device build data and the profile owner's display name, reading everything
 * once in the constructor and exposing it through getters. The ABI list comes from SUPPORTED_ABIS
 * on API 21 and later, and otherwise from CPU_ABI and CPU_ABI2. The user name stays null when the
 * profile query is refused, returns no cursor or no rows, or lacks a display_name column.
 */
package com.velralio.mobilesdk;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.Arrays;

class OSInfo {
    private String mManufacturer = null;
    private String mModel = null;
    private String mOSVersion = null;
    private int mSDKVersion = 0;
    private ArrayList<String> mSupportedABIS = new ArrayList<String>();
    private String mUserName;

    public OSInfo(Context context) {

        // get manufacturer
        mManufacturer = Build.MANUFACTURER;

        // get model
        mModel = Build.MODEL;

        // get os version
        mOSVersion = Build.VERSION.RELEASE;

        // get sdk version
        mSDKVersion = Build.VERSION.SDK_INT;

        // get supported_abis
        if (Build.VERSION.SDK_INT >= 21) {

            mSupportedABIS.addAll(Arrays.asList(Build.SUPPORTED_ABIS));

        } else {
            mSupportedABIS.add(Build.CPU_ABI);
            mSupportedABIS.add(Build.CPU_ABI2);
        }

        // get user profile
        if (Build.VERSION.SDK_INT >= 14) {

            Cursor c = null;
            try {
                // Without permission to read the profile, the query throws SecurityException and
                // the constructor returns early, leaving mUserName null while the build fields are
                // already set.
                c = context.getContentResolver().query(ContactsContract.Profile.CONTENT_URI, null, null, null, null);
            } catch (SecurityException e) {
                RMLogger.w("OSInfo", "catch SecurityException", e);
                return;
            }

            if (c != null) {
                // Only the first row is read; an empty cursor still gets closed below.
                if (c.moveToFirst()) {

                    String displayName = "display_name";
                    int pos = c.getColumnIndex(displayName);

                    // getColumnIndex returns -1 when the column is absent.
                    if (pos != -1) {
                        mUserName = c.getString(pos);
                    }

                }
                c.close();
            }
        }
    }

    public String getManufacturer() {
        return mManufacturer;
    }

    public String getModel() {
        return mModel;
    }

    public String getOSVersion() {
        return mOSVersion;
    }

    public int getSDKVersion() {
        return mSDKVersion;
    }

    /**
     * The internal list itself is returned, so changes made by a caller alter this object.
     */
    public ArrayList<String> getSupportedABIS() {
        return mSupportedABIS;
    }

    public String getUserName() {
        return mUserName;
    }
}
