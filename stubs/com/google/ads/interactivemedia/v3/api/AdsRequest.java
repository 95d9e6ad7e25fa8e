/*
 * Stand-in for com.google.ads.interactivemedia.v3.api.AdsRequest of the old Google IMA SDK (3.x before
 * 3.19, the one the app's com/google/ads/interactivemedia sources were built on), which no
 * registry serves (Maven Central has only 3.22.0 and later, whose API differs).
 */
package com.google.ads.interactivemedia.v3.api;

import com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider;

/**
 * What the app asks the AdsLoader for: the ad tag and where to show the ads.
 */
public interface AdsRequest {

    String getAdTagUrl();

    void setAdTagUrl(String adTagUrl);

    AdDisplayContainer getAdDisplayContainer();

    void setAdDisplayContainer(AdDisplayContainer container);

    ContentProgressProvider getContentProgressProvider();

    void setContentProgressProvider(ContentProgressProvider provider);
}
