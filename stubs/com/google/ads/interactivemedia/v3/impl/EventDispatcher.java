/*
 * Stand-in for com.google.ads.interactivemedia.v3.impl.EventDispatcher, an internal class of the old Google IMA
 * SDK (3.x before 3.19) that the app's com/google/ads/interactivemedia/v3/impl sources use;
 * no registry serves that SDK (Maven Central has only 3.22.0 and later, whose internals differ).
 * Only the signatures the app's IMA sources call: the stand-in SDK has no JavaScript bridge to dispatch to.
 */
package com.google.ads.interactivemedia.v3.impl;

import com.google.ads.interactivemedia.v3.impl.ui.NativeAdRenderer;

/**
 * Sends the SDK's events to its ad-rendering bridge.
 */
public interface EventDispatcher {

    void send(AdEvent event);

    void sendEvent(AdEvent event);

    void openUrl(String url);

    void addViewabilityListener(ViewabilityEventListener listener, String adSessionId);

    void removeViewabilityListener(String adSessionId);

    void addRenderer(NativeAdRenderer renderer, String requestId);

    void removeRenderer(String requestId);

    /**
     * Asked by the bridge to send a viewability event.
     */
    interface ViewabilityEventListener {

        void sendEvent(String queryId, String eventId);

        void sendEvent(String queryId, String eventId, String vastEvent);
    }
}
