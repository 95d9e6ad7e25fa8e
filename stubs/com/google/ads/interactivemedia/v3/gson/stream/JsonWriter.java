/*
 * Stand-in for com.google.ads.interactivemedia.v3.gson.stream.JsonWriter, the SDK's repackaged copy of gson's JsonWriter of the old Google IMA SDK (3.x before 3.19) that the app's
 * com/google/ads/interactivemedia sources use; no registry serves that SDK (Maven Central has only
 * 3.22.0 and later, whose internals differ). Only what UiElementImpl calls, passed on to gson's own JsonWriter.
 */
package com.google.ads.interactivemedia.v3.gson.stream;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes JSON one token at a time.
 */
public class JsonWriter {

    private final com.google.gson.stream.JsonWriter delegate;

    public JsonWriter(Writer out) {
        delegate = new com.google.gson.stream.JsonWriter(out);
    }

    public JsonWriter nullValue() throws IOException {
        delegate.nullValue();
        return this;
    }

    public JsonWriter value(String value) throws IOException {
        delegate.value(value);
        return this;
    }
}
