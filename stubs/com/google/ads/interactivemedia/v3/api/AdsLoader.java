/*
 * Stand-in for com.google.ads.interactivemedia.v3.api.AdsLoader of the old Google IMA SDK (3.x before
 * 3.19, the one the app's com/google/ads/interactivemedia sources were built on), which no
 * registry serves (Maven Central has only 3.22.0 and later, whose API differs).
 */
package com.google.ads.interactivemedia.v3.api;

/**
 * Requests ads and reports the result to its listeners.
 */
public interface AdsLoader {

    void addAdErrorListener(AdErrorEvent.AdErrorListener listener);

    void addAdsLoadedListener(AdsLoadedListener listener);

    void requestAds(AdsRequest request);

    /**
     * Told when the requested ads are loaded.
     */
    interface AdsLoadedListener {

        void onAdsManagerLoaded(AdsManagerLoadedEvent event);
    }
}
