/*
 * Stand-in for com.google.ads.interactivemedia.v3.impl.ui.NativeAdRenderer, an internal class of the old Google
 * IMA SDK (3.x before 3.19) that the app's AdUiController uses; no registry serves that SDK
 * (Maven Central has only 3.22.0 and later, whose internals differ). Only what AdUiController calls; the stand-in draws nothing over the ad (an empty view).
 */
package com.google.ads.interactivemedia.v3.impl.ui;

import android.content.Context;
import android.view.View;

import com.google.ads.interactivemedia.v3.api.Ad;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;
import com.google.ads.interactivemedia.v3.impl.EventDispatcher;

/**
 * Draws the SDK's own UI (skip button, ad countdown) over a playing ad.
 */
public class NativeAdRenderer {

    private final View view;
    private RendererCallbacks callbacks;

    public NativeAdRenderer(Context context, NativeAdModel model, EventDispatcher eventDispatcher, String requestId) {
        this.view = new View(context);
    }

    public void setCallbacks(RendererCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * The view to add over the ad.
     */
    public View getView() {
        return view;
    }

    public void showAd(Ad ad) {
    }

    public void onProgressUpdate(VideoProgressUpdate progress) {
    }

    public void release() {
    }

    /**
     * Told of the user's actions on the ad UI.
     */
    public interface RendererCallbacks {

        void onClick();

        void onSkip();

        void onSkipShown();
    }
}
