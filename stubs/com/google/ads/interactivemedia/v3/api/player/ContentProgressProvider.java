/*
 * Stand-in for com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider of the old
 * Google IMA SDK (3.x, the one the app's com/google/ads/interactivemedia sources were built
 * on), which no registry serves (Maven Central has only 3.22.0 and later, whose API differs).
 */
package com.google.ads.interactivemedia.v3.api.player;

/**
 * Tells the SDK where the content video is.
 */
public interface ContentProgressProvider {

    VideoProgressUpdate getContentProgress();
}
