package com.google.ads.interactivemedia.v3.impl;

import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;

import java.util.SortedSet;

/**
 * A class used to track the progress of the linear video player showing the content.
 */

public class ContentTimeTracker implements ProgressPoller.ProgressListener {

  private EventDispatcher eventSink;
  private String adId;
  /**
   * Starts at 0, so the first update covers cue points from the start up to the first position.
   */
  private float lastTime = 0f;
  private final SortedSet<Float> cuePoints;

  /**
   * Creates a content time tracker.
   *
   * @param eventSink the event dispatcher.
   * @param cuePoints list of cuepoints
   * @param adId the ID for the ad in this session.
   */
  public ContentTimeTracker(EventDispatcher eventSink, SortedSet<Float> cuePoints, String adId) {
    this.eventSink = eventSink;
    this.adId = adId;
    this.cuePoints = cuePoints;
  }

  /**
   * Gets set of cuePoints between the last seen position and the current one.
   *
   * @param pos current video player position.
   * @return SortedSet of cuePoints between last saved position and current one.
   */
  private SortedSet<Float> getCuePointsBetween(float pos) {
    // Also handles seeking backwards by swapping the bounds. subSet includes the lower bound and
    // excludes the upper one. For example, moving from 10 to 30 matches a cue at 10 but not one at
    // 30.
    if (lastTime < pos) {
      return cuePoints.subSet(lastTime, pos);
    } else {
      return cuePoints.subSet(pos, lastTime);
    }
  }

  @Override
  public void onProgressUpdate(VideoProgressUpdate progress) {
    // Null or negative-duration updates are dropped without moving lastTime.
    if (progress == null || progress.getDuration() < 0) {
      return;
    }

    boolean hasUpcomingCuePoint = !getCuePointsBetween(progress.getCurrentTime()).isEmpty();
    // lastTime is updated on every valid update, even with no cue points, so each range covers
    // only the latest step.
    lastTime = progress.getCurrentTime();

    if (hasUpcomingCuePoint) {
      // Relays the content progress to the event dispatcher.
      eventSink.sendEvent(new AdEvent(AdEvent.EventCategory.contentTimeUpdate, AdEvent.EventType.contentTimeUpdate, adId, progress));
    }
  }
}
