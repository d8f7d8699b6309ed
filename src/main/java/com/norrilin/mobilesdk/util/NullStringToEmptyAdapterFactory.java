/*
 * Gson asks the factory once per type; returning null for anything but String leaves those types
 * to Gson's other adapters.
 */
package com.norrilin.mobilesdk.util;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;

/**
 * Hands out StringAdapter for String fields, so that JSON nulls read as "".
 */
public class NullStringToEmptyAdapterFactory implements TypeAdapterFactory {

    @SuppressWarnings("unchecked")
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        if (type.getRawType() != String.class) {
            return null;
        }
        // The unchecked cast holds because T is String on this path.
        return (TypeAdapter<T>) new StringAdapter();
    }
}
