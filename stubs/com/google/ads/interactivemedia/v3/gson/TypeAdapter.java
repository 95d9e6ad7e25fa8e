/*
 * Stand-in for com.google.ads.interactivemedia.v3.gson.TypeAdapter, the SDK's repackaged copy of gson's TypeAdapter of the old Google IMA SDK (3.x before 3.19) that the app's
 * com/google/ads/interactivemedia sources use; no registry serves that SDK (Maven Central has only
 * 3.22.0 and later, whose internals differ). Only what UiElementImpl uses.
 */
package com.google.ads.interactivemedia.v3.gson;

import com.google.ads.interactivemedia.v3.gson.stream.JsonReader;
import com.google.ads.interactivemedia.v3.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Reads and writes one type as JSON.
 */
public abstract class TypeAdapter<T> {

    public abstract T read(JsonReader in) throws IOException;

    public abstract void write(JsonWriter out, T value) throws IOException;
}
