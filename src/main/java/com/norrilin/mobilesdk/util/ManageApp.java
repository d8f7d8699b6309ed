/*
 * Turns JSON arrays of integers into byte arrays through one lazily created instance that holds no
 * state.
 */
package com.norrilin.mobilesdk.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the images the cloud service sends as JSON arrays of byte values.
 */
public class ManageApp {

    private static ManageApp instance = null;

    public static synchronized ManageApp getInstance() {
        if (instance == null)
            instance = new ManageApp();

        return instance;
    }

    /**
     * Returns null when the key is missing or null.
     */
    public byte[] getImageBytes(JSONObject json, String key) throws JSONException {
        if (json.isNull(key))
            return null;

        // Throws JSONException when the value is present but is not an array of numbers.
        JSONArray values = json.getJSONArray(key);
        byte[] bytes = new byte[values.length()];
        for (int i = 0; i < bytes.length; i++) {
            // The cast keeps the low eight bits, so 200 and -56 both give the same byte.
            bytes[i] = (byte) values.getInt(i);
        }
        return bytes;
    }
}
