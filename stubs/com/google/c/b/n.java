/*
 * Stand-in for com.google.c.b.n, the obfuscated copy of Guava's ImmutableMap inside the old Google
 * IMA SDK (3.x before 3.19) that the app's impl/CompanionSlotContainer uses; no registry
 * serves that SDK. Only its builder (n.a) is used.
 */
package com.google.c.b;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Unmodifiable maps.
 */
public final class n {

    private n() {
    }

    /**
     * Collects entries and builds an unmodifiable map that keeps their order.
     */
    public static class a<K, V> {

        private final Map<K, V> entries = new LinkedHashMap<K, V>();

        /**
         * Adds an entry.
         */
        public a<K, V> a(K key, V value) {
            // Duplicate keys overwrite and nulls are kept here; Guava's ImmutableMap builder
            // throws on both.
            entries.put(key, value);
            return this;
        }

        /**
         * Builds the map.
         */
        public Map<K, V> a() {
            return Collections.unmodifiableMap(new LinkedHashMap<K, V>(entries));
        }
    }
}
