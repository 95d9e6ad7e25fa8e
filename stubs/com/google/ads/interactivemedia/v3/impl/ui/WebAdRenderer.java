/*
 * Stand-in for com.google.ads.interactivemedia.v3.impl.ui.WebAdRenderer, an internal class of the old Google
 * IMA SDK (3.x before 3.19) that the app's AdUiController uses; no registry serves that SDK
 * (Maven Central has only 3.22.0 and later, whose internals differ). Only what AdUiController calls; the stand-in shows nothing.
 */
package com.google.ads.interactivemedia.v3.impl.ui;

import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.impl.EventDispatcher;

/**
 * Shows the SDK's web ad UI in the ad container.
 */
public class WebAdRenderer {

    public WebAdRenderer(EventDispatcher eventDispatcher, ViewGroup adContainer) {
    }

    public void show() {
    }

    public void release() {
    }
}
