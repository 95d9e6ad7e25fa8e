/*
 * Stand-in for com.google.ads.interactivemedia.v3.api.AdErrorEvent of the old Google IMA SDK (3.x before
 * 3.19, the one the app's com/google/ads/interactivemedia sources were built on), which no
 * registry serves (Maven Central has only 3.22.0 and later, whose API differs).
 */
package com.google.ads.interactivemedia.v3.api;

/**
 * Carries an AdError to the app's listeners.
 */
public interface AdErrorEvent {

    AdError getError();

    /**
     * The object the app set on the AdsRequest, if any.
     */
    Object getUserRequestContext();

    /**
     * Told when ads fail to load or play.
     */
    interface AdErrorListener {

        void onAdError(AdErrorEvent adErrorEvent);
    }
}
