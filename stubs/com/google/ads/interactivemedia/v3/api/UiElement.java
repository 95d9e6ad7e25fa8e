/*
 * Stand-in for com.google.ads.interactivemedia.v3.api.UiElement of the old Google IMA SDK (3.x before
 * 3.19, the one the app's com/google/ads/interactivemedia sources were built on), which no
 * registry serves (Maven Central has only 3.22.0 and later, whose API differs).
 */
package com.google.ads.interactivemedia.v3.api;

/**
 * A UI element the SDK can show over an ad.
 */
public interface UiElement {

    String getName();
}
