package com.google.ads.interactivemedia.v3.impl;

import android.util.Log;

import com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;

/**
 * Polls {@code ContentProgressProvider} for changes at fixed intervals.
 */
public class ContentProgressMonitor extends ProgressPoller {
  protected final ContentProgressProvider contentProgressProvider;

  /**
   * Constructs a content progress monitor.
   *
   * @param contentProgressProvider Interface that takes care of querying the state of a content
   *     player.
   * @param interval The interval to use for progress monitoring.
   */
  public ContentProgressMonitor(ContentProgressProvider contentProgressProvider, long interval) {
    super(interval);
    this.contentProgressProvider = contentProgressProvider;
  }

  @Override
  public VideoProgressUpdate getProgressUpdate() {
    // A provider may return null. It is replaced with the not-ready constant so listeners never
    // receive null from this monitor.
    VideoProgressUpdate currentProgress = contentProgressProvider.getContentProgress();
    VideoProgressUpdate curProgressUpdate;

    if (currentProgress != null) {
      curProgressUpdate = currentProgress;
    } else {
      Log.w("IMASDK", "ContentProgressProvider.getContentProgress() is null. Use VideoProgressUpdate.VIDEO_TIME_NOT_READY instead.");
      curProgressUpdate = VideoProgressUpdate.VIDEO_TIME_NOT_READY;
    }
    return curProgressUpdate;
  }
}
