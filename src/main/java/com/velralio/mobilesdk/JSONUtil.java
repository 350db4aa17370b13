package com.velralio.mobilesdk;

import java.io.UnsupportedEncodingException;

import javax.annotation.Nonnull;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper used to manipulate JSON data.
 * This class is non-instantiable;
 */
final class JSONUtil {
    /**
     * Constructor
     */
    private JSONUtil() {}

    /**
     * Create JSONObject from String
     *
     * @param jsonString json string in needing conversion
     * @return If JSONException is occurred, return null
     */
    static JSONObject create(String jsonString) {
        // Null input returns null without logging. Malformed JSON is logged and also yields null.
        if (jsonString == null) {
            return null;
        }
        try {
            return new JSONObject(jsonString);
        } catch (JSONException e) {
            RMLogger.w("create", "catch JSONException", e);
            return null;
        }
    }

    /**
     * Create JSONObject from byte data using character code of UTF-8
     *
     * @param byteData byte data that have json string
     * @return If UnsupportedEncodingException is occurred or json string is not correct, return null
     */
    static JSONObject create(byte[] byteData) {
        return create(byteData, "UTF-8");
    }

    /**
     * Create JSONObject from byte data
     *
     * @param byteData byte data that have json string
     * @param charset target character sets name (ex: 'UTF-8', 'Shift_JIS', etc)
     * @return If UnsupportedEncodingException is occurred or json string is not correct, return null
     */
    static JSONObject create(byte[] byteData, String charset) {
        if (byteData == null) {
            return null;
        }
        try {
            // Only an unknown charset name is caught here. A decoded string that is not valid JSON
            // comes back as null from create(String).
            String jsonString = new String(byteData, charset);
            return create(jsonString);
        } catch (UnsupportedEncodingException e) {
            RMLogger.w("create", "catch UnsupportedEncodingException", e);
            return null;
        }
    }

    /**
     * Check that JSONObject has the key
     *
     * @param jsonObject target json object
     * @param key key
     * @return if JSONObject has the key is true
     */
    static boolean has(JSONObject jsonObject, String key) {
        // Return without doing anything if given parameters are invalid
        return ((jsonObject != null) && (key != null) && jsonObject.has(key));
    }

    /**
     * Get object data from JSONObject
     *
     * @param jsonObject target json object
     * @param key key
     * @return value of json
     */
    static Object get(JSONObject jsonObject, String key) {
        // Return without doing anything if given parameters are invalid
        if ((jsonObject == null) || (key == null)) {
            return null;
        }
        try {
            // The has() check comes first because get() throws on a missing key. This way a
            // missing key returns null without a log entry. A key that holds JSON null returns
            // JSONObject.NULL, not null.
            if (!jsonObject.has(key)) {
                return null;
            }
            return jsonObject.get(key);
        } catch (JSONException e) {
            RMLogger.w("get", "catch JSONException", e);
            return null;
        }
    }

    /**
     * Get object data from JSONArray
     *
     * @param jsonArray target json array
     * @param key key
     * @return value of json
     */
    public static Object get(JSONArray jsonArray, int key) {
        // Return without doing anything if given parameters are invalid
        if ((jsonArray == null) || (jsonArray.length() == 0)) {
            return null;
        }
        try {
            return jsonArray.get(key);
        } catch (JSONException e) {
            RMLogger.w("get", "catch JSONException", e);
        }
        return null;
    }

    /**
     * Get JSONObject from key of json data
     *
     * @param jsonObject target json object
     * @param key key
     * @return JSONObject that obtained from json data according to key
     */
    @Nonnull
    static JSONObject getJSONObject(JSONObject jsonObject, String key) {
        // Return without doing anything if given parameters are invalid
        if ((jsonObject == null) || (key == null)) {
            // Always returns a JSONObject. A null argument, a missing key, or a non-object value
            // all give a fresh empty object. Callers cannot tell these cases apart, and writing
            // into that empty object does not change jsonObject.
            return new JSONObject();
        }
        try {
            if (!jsonObject.has(key)) {
                return new JSONObject();
            }
            return jsonObject.getJSONObject(key);
        } catch (JSONException e) {
            RMLogger.w("getJSONObject", "catch JSONException", e);
        }
        return new JSONObject();
    }

    /**
     * Get String from key of json data
     *
     * @param jsonObject target json object
     * @param key key
     * @return String that obtained from json data according to key
     */
    static String getString(JSONObject jsonObject, String key) {
        // Return without doing anything if given parameters are invalid
        if ((jsonObject == null) || (key == null)) {
            return null;
        }
        try {
            if (!jsonObject.has(key)) {
                return null;
            }
            // getString coerces non-string values, for example the number 5 becomes "5". Only a
            // missing key or a failed lookup gives null.
            return jsonObject.getString(key);
        } catch (JSONException e) {
            RMLogger.w("getString", "catch JSONException", e);
            return null;
        }
    }


    /**
     * Get boolean from key of json data
     *
     * @param jsonObject target json object
     * @param key key
     * @return boolean that obtained from json data according to key
     */
    static boolean getBoolean(JSONObject jsonObject, String key) {
        // Return without doing anything if given parameters are invalid
        if ((jsonObject == null) || (key == null)) {
            return false;
        }
        try {
            // A missing key, a non-boolean value and an explicit false all return false.
            return (jsonObject.has(key) && jsonObject.getBoolean(key));
        } catch (JSONException e) {
            RMLogger.w("getBoolean", "catch JSONException", e);
            return false;
        }
    }

    /**
     * Get JSONArray from key of json data
     *
     * @param jsonObject target json object
     * @param key key
     * @return JSONArray that obtained from json data according to key
     */
    static JSONArray getArray(JSONObject jsonObject, String key) {
        // Return without doing anything if given parameters are invalid
        if ((jsonObject == null) || (key == null)) {
            return null;
        }
        try {
            if (!jsonObject.has(key)) {
                return null;
            }
            // A value that is not an array throws, is logged, and returns null.
            return jsonObject.getJSONArray(key);
        } catch (JSONException e) {
            RMLogger.w("getArray", "catch JSONException", e);
            return null;
        }
    }

    /**
     * put data to hashmap of json data
     *
     * @param jsonObject target json object
     * @param key key
     * @param value value of json
     */
    static void put(JSONObject jsonObject, String key, Object value) {
        // Return without doing anything if given parameters are invalid
        if ((jsonObject == null) || (key == null)) {
            return;
        }
        try {
            // With org.json, putting a null value removes the key. A value org.json rejects, such
            // as NaN, is logged and nothing is stored.
            jsonObject.put(key, value);
        } catch (JSONException e) {
            RMLogger.w("put", "catch JSONException", e);
        }
    }
}
