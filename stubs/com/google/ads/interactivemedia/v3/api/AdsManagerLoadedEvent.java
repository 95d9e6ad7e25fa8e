/*
 * Stand-in for com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent of the old Google IMA SDK (3.x before
 * 3.19, the one the app's com/google/ads/interactivemedia sources were built on), which no
 * registry serves (Maven Central has only 3.22.0 and later, whose API differs).
 */
package com.google.ads.interactivemedia.v3.api;

/**
 * Hands the app the manager of the ads it requested.
 */
public interface AdsManagerLoadedEvent {

    AdsManager getAdsManager();

    StreamManager getStreamManager();

    Object getUserRequestContext();
}
