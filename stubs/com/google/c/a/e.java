/*
 * Stand-in for com.google.c.a.e, the obfuscated copy of Guava's Objects inside the old Google IMA SDK
 * (3.x before 3.19) that the app's impl/data/UiElementImpl uses; no registry serves that
 * SDK. Only the member used.
 */
package com.google.c.a;

import java.util.Arrays;

/**
 * Object helpers.
 */
public final class e {

    private e() {
    }

    /**
     * Hash code of the values together (Guava's Objects.hashCode).
     */
    public static int a(Object... objects) {
        return Arrays.hashCode(objects);
    }
}
