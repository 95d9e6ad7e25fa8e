/*
 * Stand-in for com.google.ads.interactivemedia.v3.impl.ab, an internal class of the old Google IMA
 * SDK (3.x before 3.19) that the app's com/google/ads/interactivemedia/v3/impl sources use;
 * no registry serves that SDK (Maven Central has only 3.22.0 and later, whose internals differ).
 * The obfuscated name of the event dispatcher; only the method e.java calls.
 */
package com.google.ads.interactivemedia.v3.impl;

/**
 * Sends the SDK's events (obfuscated twin of EventDispatcher).
 */
public interface ab {

    /**
     * Sends an event.
     */
    void b(aa event);
}
