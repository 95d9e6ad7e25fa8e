/*
 * Stand-in for com.google.ads.interactivemedia.v3.impl.ProgressPoller, an internal class of the old Google IMA
 * SDK (3.x before 3.19) that the app's com/google/ads/interactivemedia/v3/impl sources use;
 * no registry serves that SDK (Maven Central has only 3.22.0 and later, whose internals differ).
 * Only what ContentProgressMonitor, ContentTimeTracker and AdUiController use; nothing in the app starts a poller.
 */
package com.google.ads.interactivemedia.v3.impl;

import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;

/**
 * Reads a player's progress at a fixed interval.
 */
public abstract class ProgressPoller {

    protected final long interval;

    /**
     * @param interval milliseconds between two reads
     */
    public ProgressPoller(long interval) {
        this.interval = interval;
    }

    /**
     * Reads the progress once.
     */
    public abstract VideoProgressUpdate getProgressUpdate();

    /**
     * Told of each progress read.
     */
    public interface ProgressListener {

        void onProgressUpdate(VideoProgressUpdate progress);
    }
}
