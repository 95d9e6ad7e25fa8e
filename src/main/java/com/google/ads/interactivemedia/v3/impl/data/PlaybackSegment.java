/*
 * Models a playback span by its start and end values and a played flag; the private factory builds
 * PlaybackSegmentImpl instances.
 */
package com.google.ads.interactivemedia.v3.impl.data;

@com.google.b.a(a = PlaybackSegmentImpl.class)
public abstract class PlaybackSegment {

  public abstract double start();

  public abstract double end();

  public abstract boolean played();

  private static PlaybackSegment create(double start, double end, boolean played) {
    return new PlaybackSegmentImpl(start, end, played);
  }
}
