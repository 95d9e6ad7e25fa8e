/*
 * Stand-in for com.google.ads.interactivemedia.v3.impl.AdDisplayContainerImpl of the old Google IMA
 * SDK (3.x before 3.19, the one the app's com/google/ads/interactivemedia sources were built
 * on), which no registry serves (Maven Central has only 3.22.0 and later, whose API differs).
 */
package com.google.ads.interactivemedia.v3.impl;

import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;

/**
 * The companion container plus the player of the video ads.
 */
public class AdDisplayContainerImpl extends CompanionSlotContainer implements AdDisplayContainer {

    private VideoAdPlayer player;

    @Override
    public VideoAdPlayer getPlayer() {
        return player;
    }

    @Override
    public void setPlayer(VideoAdPlayer player) {
        this.player = player;
    }
}
