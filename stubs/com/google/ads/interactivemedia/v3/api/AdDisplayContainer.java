/*
 * Stand-in for com.google.ads.interactivemedia.v3.api.AdDisplayContainer of the old Google IMA SDK (3.x before
 * 3.19, the one the app's com/google/ads/interactivemedia sources were built on), which no
 * registry serves (Maven Central has only 3.22.0 and later, whose API differs).
 */
package com.google.ads.interactivemedia.v3.api;

import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;

/**
 * Display container of video ads: also holds the player that plays them.
 */
public interface AdDisplayContainer extends BaseDisplayContainer {

    VideoAdPlayer getPlayer();

    void setPlayer(VideoAdPlayer player);
}
