/*
 * Stand-in for com.google.ads.interactivemedia.v3.reflect.util.Preconditions, the SDK's repackaged copy of gson's $Gson$Preconditions of the old Google IMA SDK (3.x before 3.19) that the app's
 * com/google/ads/interactivemedia sources use; no registry serves that SDK (Maven Central has only
 * 3.22.0 and later, whose internals differ). Only what TypeToken calls.
 */
package com.google.ads.interactivemedia.v3.reflect.util;

/**
 * Argument checks.
 */
public final class Preconditions {

    private Preconditions() {
    }

    /**
     * @return obj, when it is not null
     * @throws NullPointerException when obj is null
     */
    public static <T> T checkNotNull(T obj) {
        if (obj == null) {
            throw new NullPointerException();
        }
        return obj;
    }
}
