/*
 * Stand-in for com.google.ads.interactivemedia.v3.impl.af, an internal class of the old Google IMA
 * SDK (3.x before 3.19) that the app's com/google/ads/interactivemedia/v3/impl sources use;
 * no registry serves that SDK (Maven Central has only 3.22.0 and later, whose internals differ).
 * The obfuscated name of the progress poller; only what g.java and e.java use. Nothing in the app starts it, so start and stop do not poll.
 */
package com.google.ads.interactivemedia.v3.impl;

import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;

/**
 * Reads a player's progress at a fixed interval (obfuscated twin of ProgressPoller).
 */
public abstract class af {

    protected final long delayMs;

    /**
     * @param delayMs milliseconds between two reads
     */
    public af(long delayMs) {
        this.delayMs = delayMs;
    }

    /**
     * Reads the progress once.
     */
    public abstract VideoProgressUpdate a();

    /**
     * Starts polling (the stand-in does not poll).
     */
    public void b() {
    }

    /**
     * Stops polling (the stand-in does not poll).
     */
    public void c() {
    }

    /**
     * Told of each progress read.
     */
    public interface b {

        void a(VideoProgressUpdate progress);
    }
}
