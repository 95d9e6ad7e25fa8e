/*
 * Stand-in for com.google.ads.interactivemedia.v3.impl.data.PlaybackSegmentImpl, an internal class of the old Google
 * IMA SDK (3.x before 3.19) that the app's com/google/ads/interactivemedia sources use; no
 * registry serves that SDK (Maven Central has only 3.22.0 and later, whose internals differ).
 * The value class PlaybackSegment names as its implementation.
 */
package com.google.ads.interactivemedia.v3.impl.data;

/**
 * A played or unplayed stretch of a stream, in seconds.
 */
final class PlaybackSegmentImpl extends PlaybackSegment {

    private final double start;
    private final double end;
    private final boolean played;

    PlaybackSegmentImpl(double start, double end, boolean played) {
        this.start = start;
        this.end = end;
        this.played = played;
    }

    @Override
    public double start() {
        return start;
    }

    @Override
    public double end() {
        return end;
    }

    @Override
    public boolean played() {
        return played;
    }
}
