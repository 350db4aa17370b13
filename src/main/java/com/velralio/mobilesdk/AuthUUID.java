package com.velralio.mobilesdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * @hide
 */
final class AuthUUID {
    private static final String PREF_NAME = "com.velralio.mobilesdk.AuthUUID";
    private static final String KEY_UUID = "uuid";

    private AuthUUID() {
    }

    /**
     * One random UUID per install, made on first use and kept in the SDK's preferences.
     */
    static synchronized String getUUIDString(Context context) {
        SharedPreferences pref = context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String uuid = pref.getString(KEY_UUID, null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            pref.edit().putString(KEY_UUID, uuid).apply();
        }
        return uuid;
    }
}
