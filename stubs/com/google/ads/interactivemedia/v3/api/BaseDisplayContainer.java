/*
 * Stand-in for com.google.ads.interactivemedia.v3.api.BaseDisplayContainer of the old Google IMA SDK (3.x before
 * 3.19, the one the app's com/google/ads/interactivemedia sources were built on), which no
 * registry serves (Maven Central has only 3.22.0 and later, whose API differs).
 */
package com.google.ads.interactivemedia.v3.api;

import android.view.ViewGroup;

import java.util.Collection;

/**
 * Where ads and companion ads are shown.
 */
public interface BaseDisplayContainer {

    ViewGroup getAdContainer();

    void setAdContainer(ViewGroup container);

    Collection<CompanionAdSlot> getCompanionSlots();

    void setCompanionSlots(Collection<CompanionAdSlot> companionSlots);
}
