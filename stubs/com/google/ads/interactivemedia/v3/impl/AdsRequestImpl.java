/*
 * Stand-in for com.google.ads.interactivemedia.v3.impl.AdsRequestImpl of the old Google IMA SDK (3.x
 * before 3.19, the one the app's com/google/ads/interactivemedia sources were built on),
 * which no registry serves (Maven Central has only 3.22.0 and later, whose API differs).
 */
package com.google.ads.interactivemedia.v3.impl;

import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider;

/**
 * Holds what the app puts in an ads request.
 */
public class AdsRequestImpl implements AdsRequest {

    private String adTagUrl;
    private AdDisplayContainer adDisplayContainer;
    private ContentProgressProvider contentProgressProvider;

    @Override
    public String getAdTagUrl() {
        return adTagUrl;
    }

    @Override
    public void setAdTagUrl(String adTagUrl) {
        this.adTagUrl = adTagUrl;
    }

    @Override
    public AdDisplayContainer getAdDisplayContainer() {
        return adDisplayContainer;
    }

    @Override
    public void setAdDisplayContainer(AdDisplayContainer container) {
        this.adDisplayContainer = container;
    }

    @Override
    public ContentProgressProvider getContentProgressProvider() {
        return contentProgressProvider;
    }

    @Override
    public void setContentProgressProvider(ContentProgressProvider provider) {
        this.contentProgressProvider = provider;
    }
}
