/*
 * Stand-in for com.google.ads.interactivemedia.v3.impl.TimedMetadata, an internal class of the old Google IMA
 * SDK (3.x before 3.19) that the app's com/google/ads/interactivemedia/v3/impl sources use;
 * no registry serves that SDK (Maven Central has only 3.22.0 and later, whose internals differ).
 * Only what TimedMetadataWithKeys needs.
 */
package com.google.ads.interactivemedia.v3.impl;

/**
 * Timed metadata of a stream (ID3 TXXX frames).
 */
final class TimedMetadata {

    private TimedMetadata() {
    }

    /**
     * Base of the value classes that hold one TXXX frame.
     */
    abstract static class TimedMetadataBase {

        abstract String TXXX();
    }
}
