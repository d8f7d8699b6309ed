/*
 * A Gson TypeAdapter for String that reads JSON null as an empty string and writes a Java null as
 * JSON null. As a result, a null read from JSON comes back out as "".
 */
package com.norrilin.mobilesdk.util;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public class StringAdapter extends TypeAdapter<String> {

    @Override
    public String read(JsonReader reader) throws IOException {
        if (reader.peek() == JsonToken.NULL) {
            // The null token must be consumed, or the reader would stay on it and the next read
            // would fail.
            reader.nextNull();
            return "";
        }
        // JsonReader.nextString also accepts number tokens and returns their text.
        return reader.nextString();
    }

    @Override
    public void write(JsonWriter writer, String value) throws IOException {
        if (value == null) {
            writer.nullValue();
            return;
        }
        writer.value(value);
    }
}
