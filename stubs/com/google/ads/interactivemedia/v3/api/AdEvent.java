/*
 * Stand-in for com.google.ads.interactivemedia.v3.api.AdEvent of the old Google IMA SDK (3.x before
 * 3.19, the one the app's com/google/ads/interactivemedia sources were built on), which no
 * registry serves (Maven Central has only 3.22.0 and later, whose API differs).
 */
package com.google.ads.interactivemedia.v3.api;

/**
 * Something that happened to an ad while it loads and plays.
 */
public interface AdEvent {

    AdEventType getType();

    Ad getAd();

    /**
     * Kinds of ad events.
     */
    enum AdEventType {
        /** The ads are loaded: AdsManager.start() may be called. */
        LOADED,
        /** The app must pause its content: an ad is about to play. */
        CONTENT_PAUSE_REQUESTED,
        /** An ad started. */
        STARTED,
        PAUSED,
        RESUMED,
        /** The app may resume its content. */
        CONTENT_RESUME_REQUESTED,
        /** Every ad of the request has played. */
        ALL_ADS_COMPLETED
    }

    /**
     * Told of each ad event.
     */
    interface AdEventListener {

        void onAdEvent(AdEvent adEvent);
    }
}
