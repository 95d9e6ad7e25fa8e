/*
 * Stand-in for com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate of the old Google
 * IMA SDK (3.x, the one the app's com/google/ads/interactivemedia sources were built on),
 * which no registry serves (Maven Central has only 3.22.0 and later, whose API differs): only the members used.
 */
package com.google.ads.interactivemedia.v3.api.player;

/**
 * Position and length of a playing video.
 */
public class VideoProgressUpdate {

    /**
     * Returned by a player that does not know its position yet.
     */
    public static final VideoProgressUpdate VIDEO_TIME_NOT_READY = new VideoProgressUpdate(-1L, -1L);

    private final float mCurrentTime;
    private final float mDuration;

    /**
     * @param currentTimeMs position in milliseconds
     * @param durationMs    length in milliseconds
     */
    public VideoProgressUpdate(long currentTimeMs, long durationMs) {
        mCurrentTime = currentTimeMs / 1000f;
        mDuration = durationMs / 1000f;
    }

    /**
     * Position in seconds.
     */
    public float getCurrentTime() {
        return mCurrentTime;
    }

    /**
     * Length in seconds.
     */
    public float getDuration() {
        return mDuration;
    }
}
