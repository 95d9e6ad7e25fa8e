/*
 * Stand-in for com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer of the old Google IMA
 * SDK (3.x before 3.19: no AdMediaInfo arguments; the one the app's
 * com/google/ads/interactivemedia sources were built on), which no registry serves (Maven Central has only 3.22.0 and later, whose API differs).
 */
package com.google.ads.interactivemedia.v3.api.player;

/**
 * The app's video player, driven by the SDK to play ads.
 */
public interface VideoAdPlayer extends AdProgressProvider {

    void loadAd(String url);

    void playAd();

    void pauseAd();

    void resumeAd();

    void stopAd();

    void addCallback(VideoAdPlayerCallback callback);

    void removeCallback(VideoAdPlayerCallback callback);

    /**
     * What the player tells the SDK about the ad it plays.
     */
    interface VideoAdPlayerCallback {

        void onPlay();

        void onPause();

        void onResume();

        void onEnded();

        void onError();

        void onVolumeChanged(int volume);
    }
}
