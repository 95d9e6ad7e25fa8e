/*
 * Carries the result of a load as an immutable event. Each instance holds either an ads manager or
 * a stream manager, depending on which constructor runs, plus the caller's request context.
 */
package com.google.ads.interactivemedia.v3.impl;

import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.StreamManager;

/**
 * Implementation of {@link AdsManagerLoadedEvent} holding either an ads manager or a stream manager.
 */
public class AdsManagerLoadedEventImpl implements AdsManagerLoadedEvent {

  private final AdsManager adsManager;
  /**
   * Set to null by the ads-manager constructor, just as adsManager is null after the
   * stream-manager constructor, so at most one of the two getters returns a value.
   */
  private final StreamManager streamManager;
  /**
   * Stored unchecked and returned as-is by getUserRequestContext, so it may be null.
   */
  private final Object userRequestContext;

  AdsManagerLoadedEventImpl(AdsManager adsManager, Object userRequestContext) {
    this.adsManager = adsManager;
    this.streamManager = null;
    this.userRequestContext = userRequestContext;
  }

  AdsManagerLoadedEventImpl(StreamManager streamManager, Object userRequestContext) {
    this.adsManager = null;
    this.streamManager = streamManager;
    this.userRequestContext = userRequestContext;
  }

  @Override
  public AdsManager getAdsManager() {
    return adsManager;
  }

  @Override
  public StreamManager getStreamManager() {
    return streamManager;
  }

  @Override
  public Object getUserRequestContext() {
    return userRequestContext;
  }

}
