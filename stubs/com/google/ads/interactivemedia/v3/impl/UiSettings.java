/*
 * Stand-in for com.google.ads.interactivemedia.v3.impl.UiSettings, an internal class of the old Google IMA
 * SDK (3.x before 3.19) that the app's com/google/ads/interactivemedia/v3/impl sources use;
 * no registry serves that SDK (Maven Central has only 3.22.0 and later, whose internals differ).
 * Only what AdUiController calls.
 */
package com.google.ads.interactivemedia.v3.impl;

/**
 * UI settings of an ads manager.
 */
public interface UiSettings {

    AdEvent.UiStyle getUiStyle();
}
