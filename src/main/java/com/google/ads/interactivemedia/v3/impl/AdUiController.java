package com.google.ads.interactivemedia.v3.impl;

import android.content.Context;

import com.google.ads.interactivemedia.v3.api.Ad;
import com.google.ads.interactivemedia.v3.api.AdError;
import com.google.ads.interactivemedia.v3.api.BaseDisplayContainer;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;
import com.google.ads.interactivemedia.v3.impl.ui.NativeAdModel;
import com.google.ads.interactivemedia.v3.impl.ui.NativeAdRenderer;
import com.google.ads.interactivemedia.v3.impl.ui.WebAdRenderer;
import com.google.ads.interactivemedia.v3.impl.data.LinearAd;

/**
 * Renders the UI for a linear ad, either natively or in a web view.
 */

public class AdUiController
    implements ProgressPoller.ProgressListener{

  /**
   * Receives UI events from the currently playing native ad.
   */
  private class AdRendererListener implements NativeAdRenderer.RendererCallbacks {
    @Override
    public void onClick() {
      eventSink.sendEvent(
          new AdEvent(AdEvent.EventCategory.videoDisplay, AdEvent.EventType.click, requestId));
    }

    @Override
    public void onSkip() {
      eventSink.sendEvent(
          new AdEvent(AdEvent.EventCategory.videoDisplay, AdEvent.EventType.skip, requestId));
    }

    @Override
    public void onSkipShown() {
      eventSink.sendEvent(
          new AdEvent(AdEvent.EventCategory.videoDisplay, AdEvent.EventType.skipShown, requestId));
    }
  }

  private Context context;
  private EventDispatcher eventSink;
  private NativeAdRenderer nativeRenderer;
  private WebAdRenderer webRenderer;
  private BaseDisplayContainer displayContainer;
  private UiSettings settings;
  private LinearAd currentLinearAd;
  private AdRendererListener rendererCallbacks;
  private final String requestId;

  /**
   * @param adsRequestId the ID that identifies the current ads request.
   * @param settings UI settings for the ads manager UI.
   * @param eventSink the event dispatcher for this ads rendering session.
   * @param displayContainer the container where the ad UI will be rendered.
   * @param context the app context.
   * @throws AdError if the UI style is neither native nor web view.
   */
  public AdUiController(String adsRequestId, UiSettings settings, EventDispatcher eventSink,
      BaseDisplayContainer displayContainer, Context context) throws AdError {
    // Only native and web view styles can render; any other style fails at construction rather
    // than at render time.
    if (settings.getUiStyle() != AdEvent.UiStyle.nativeUi
        && settings.getUiStyle() != AdEvent.UiStyle.webViewUi) {
      throw new AdError(AdError.AdErrorType.PLAY, AdError.AdErrorCode.INTERNAL_ERROR, "AdsManagerUi is used for an unsupported UI style: " + settings.getUiStyle());
    }
    this.settings = settings;
    this.eventSink = eventSink;
    this.context = context;
    this.requestId = adsRequestId;
    this.displayContainer = displayContainer;
    this.rendererCallbacks = new AdRendererListener();
  }

  /**
   * Native ads get a renderer registered with the event sink under this request id and a view
   * added to the ad container. Web ads only get a renderer shown in that container.
   */
  private void renderAd(Ad ad) {
    if (settings.getUiStyle() == AdEvent.UiStyle.nativeUi) {
      NativeAdModel model = NativeAdModel.fromAd(ad);
      nativeRenderer = new NativeAdRenderer(context, model, eventSink, this.requestId);
      eventSink.addRenderer(nativeRenderer, this.requestId);
      nativeRenderer.setCallbacks(rendererCallbacks);
      displayContainer.getAdContainer().addView(nativeRenderer.getView());
      nativeRenderer.showAd(ad);
    } else {
      webRenderer = new WebAdRenderer(eventSink, displayContainer.getAdContainer());
      webRenderer.show();
    }
  }

  /**
   * Releases the current renderer and removes its UI from the screen.
   */
  public void stop() {
    // Only one renderer is live at a time, so only one branch can apply. The native path must also
    // detach its view and unregister from the event sink, mirroring renderAd.
    if (nativeRenderer != null) {
      nativeRenderer.release();
      displayContainer.getAdContainer().removeView(nativeRenderer.getView());
      nativeRenderer = null;
      eventSink.removeRenderer(this.requestId);
    } else if (webRenderer != null) {
      webRenderer.release();
      webRenderer = null;
    }
    // Clearing the ad lets a later renderAd skip a redundant stop.
    currentLinearAd = null;
  }

  @Override
  public void onProgressUpdate(VideoProgressUpdate progress) {
    // Progress is forwarded only to native renderers; web renderers get no progress here.
    if (nativeRenderer != null) {
      nativeRenderer.onProgressUpdate(progress);
    }
  }

  /**
   * Renders the ad UI.
   *
   * @param linearAd the ad to render.
   */
  public void renderAd(LinearAd linearAd) {
    // Any previous ad is torn down first so renderers and views do not stack.
    if (currentLinearAd != null) {
      stop();
    }
    // Non-linear ads are ignored after the teardown, leaving nothing rendered and currentLinearAd
    // null.
    if (linearAd.isLinear()) {
      currentLinearAd = linearAd;
      renderAd((Ad) linearAd);
    }
  }

}
