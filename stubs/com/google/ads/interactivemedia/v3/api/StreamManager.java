/*
 * Stand-in for com.google.ads.interactivemedia.v3.api.StreamManager of the old Google IMA SDK (3.x before
 * 3.19, the one the app's com/google/ads/interactivemedia sources were built on), which no
 * registry serves (Maven Central has only 3.22.0 and later, whose API differs).
 */
package com.google.ads.interactivemedia.v3.api;

/**
 * Manager of a dynamic-ad-insertion stream (only a type here: the stand-in loads no streams).
 */
public interface StreamManager {
}
