/*
 * Stand-in for com.google.ads.interactivemedia.v3.gson.stream.JsonToken, the SDK's repackaged copy of gson's JsonToken of the old Google IMA SDK (3.x before 3.19) that the app's
 * com/google/ads/interactivemedia sources use; no registry serves that SDK (Maven Central has only
 * 3.22.0 and later, whose internals differ). Same constants as com.google.gson.stream.JsonToken.
 */
package com.google.ads.interactivemedia.v3.gson.stream;

/**
 * Kinds of JSON tokens.
 */
public enum JsonToken {
    BEGIN_ARRAY, END_ARRAY, BEGIN_OBJECT, END_OBJECT, NAME, STRING, NUMBER, BOOLEAN, NULL, END_DOCUMENT
}
