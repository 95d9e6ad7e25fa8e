/*
 * Stand-in for com.google.ads.interactivemedia.v3.gson.stream.JsonReader, the SDK's repackaged copy of gson's JsonReader of the old Google IMA SDK (3.x before 3.19) that the app's
 * com/google/ads/interactivemedia sources use; no registry serves that SDK (Maven Central has only
 * 3.22.0 and later, whose internals differ). Only what UiElementImpl calls, passed on to gson's own JsonReader.
 */
package com.google.ads.interactivemedia.v3.gson.stream;

import java.io.IOException;
import java.io.Reader;

/**
 * Reads JSON one token at a time.
 */
public class JsonReader {

    private final com.google.gson.stream.JsonReader delegate;

    public JsonReader(Reader in) {
        delegate = new com.google.gson.stream.JsonReader(in);
    }

    public JsonToken peek() throws IOException {
        return JsonToken.valueOf(delegate.peek().name());
    }

    public void nextNull() throws IOException {
        delegate.nextNull();
    }

    public String nextString() throws IOException {
        return delegate.nextString();
    }
}
