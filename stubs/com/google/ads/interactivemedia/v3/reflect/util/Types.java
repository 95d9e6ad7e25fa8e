/*
 * Stand-in for com.google.ads.interactivemedia.v3.reflect.util.Types, the SDK's repackaged copy of gson's $Gson$Types of the old Google IMA SDK (3.x before 3.19) that the app's
 * com/google/ads/interactivemedia sources use; no registry serves that SDK (Maven Central has only
 * 3.22.0 and later, whose internals differ). Only what TypeToken calls, passed on to gson's own $Gson$Types (gson is a served library).
 */
package com.google.ads.interactivemedia.v3.reflect.util;

import com.google.gson.internal.$Gson$Types;

import java.lang.reflect.Type;

/**
 * Helpers for java.lang.reflect.Type.
 */
public final class Types {

    private Types() {
    }

    /**
     * A copy of the type made of serializable, comparable implementations.
     */
    public static Type canonicalize(Type type) {
        return $Gson$Types.canonicalize(type);
    }

    /**
     * The class of the type, e.g. List for List<String>.
     */
    public static Class<?> getRawType(Type type) {
        return $Gson$Types.getRawType(type);
    }

    public static boolean equal(Type a, Type b) {
        return $Gson$Types.equals(a, b);
    }

    public static String typeToString(Type type) {
        return $Gson$Types.typeToString(type);
    }
}
