/*
 * Stand-in for com.google.ads.interactivemedia.v3.impl.AdEvent, an internal class of the old Google IMA
 * SDK (3.x before 3.19) that the app's com/google/ads/interactivemedia/v3/impl sources use;
 * no registry serves that SDK (Maven Central has only 3.22.0 and later, whose internals differ).
 * Only the constants and constructors the app's IMA sources use. (Not the public api.AdEvent: this is the message the SDK sends to its bridge.)
 */
package com.google.ads.interactivemedia.v3.impl;

/**
 * A message of the SDK to its ad-rendering bridge.
 */
public class AdEvent {

    /**
     * Which part of the SDK the message is about.
     */
    public enum EventCategory {
        activityMonitor, videoDisplay, contentTimeUpdate
    }

    /**
     * What the message says.
     */
    public enum EventType {
        viewability, appStateChanged, click, skip, skipShown, contentTimeUpdate
    }

    /**
     * How an ad's UI is drawn.
     */
    public enum UiStyle {
        nativeUi, webViewUi
    }

    private final EventCategory category;
    private final EventType type;
    private final String sid;
    private final Object data;

    public AdEvent(EventCategory category, EventType type, String sid) {
        this(category, type, sid, null);
    }

    /**
     * @param sid  the ad session or request id
     * @param data the event's payload, e.g. an AdEventData or a VideoProgressUpdate
     */
    public AdEvent(EventCategory category, EventType type, String sid, Object data) {
        this.category = category;
        this.type = type;
        this.sid = sid;
        this.data = data;
    }
}
