/*
 * Stand-in for com.google.ads.interactivemedia.v3.impl.data.CompanionData, an internal class of the old Google
 * IMA SDK (3.x before 3.19) that the app's com/google/ads/interactivemedia sources use; no
 * registry serves that SDK (Maven Central has only 3.22.0 and later, whose internals differ).
 * Only what CompanionWebView uses.
 */
package com.google.ads.interactivemedia.v3.impl.data;

/**
 * A companion ad as the SDK's bridge sends it.
 */
public abstract class CompanionData {

    /**
     * How the companion is given.
     */
    public enum Type {
        /** src is HTML markup. */
        Html,
        /** src is the URL of a page. */
        IFrame,
        /** src is the URL of an image. */
        Static
    }

    public abstract String src();

    public abstract Type type();
}
