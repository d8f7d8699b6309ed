/*
 * Base64.DEFAULT inserts line breaks every 76 characters and a final newline.
 */
package com.norrilin.mobilesdk.util;

import android.util.Base64;

/**
 * Base64 text of the given bytes, with line breaks that callers strip.
 */
public class Encoding {

    public static String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }
}
