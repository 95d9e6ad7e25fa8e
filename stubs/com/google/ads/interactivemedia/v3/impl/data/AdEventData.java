/*
 * Stand-in for com.google.ads.interactivemedia.v3.impl.data.AdEventData, an internal class of the old Google
 * IMA SDK (3.x before 3.19) that the app's com/google/ads/interactivemedia sources use; no
 * registry serves that SDK (Maven Central has only 3.22.0 and later, whose internals differ).
 * Only what ViewabilityTracker uses.
 */
package com.google.ads.interactivemedia.v3.impl.data;

/**
 * Payload of a viewability / app-state event: where the ad view is, whether it is seen, the volume.
 */
public final class AdEventData {

    private final String queryId;
    private final String eventId;
    private final String vastEvent;
    private final String appState;
    private final long nativeTime;
    private final double nativeVolume;
    private final boolean nativeViewHidden;
    private final Bounds nativeViewBounds;
    private final Bounds nativeViewVisibleBounds;

    private AdEventData(Builder builder) {
        queryId = builder.queryId;
        eventId = builder.eventId;
        vastEvent = builder.vastEvent;
        appState = builder.appState;
        nativeTime = builder.nativeTime;
        nativeVolume = builder.nativeVolume;
        nativeViewHidden = builder.nativeViewHidden;
        nativeViewBounds = builder.nativeViewBounds;
        nativeViewVisibleBounds = builder.nativeViewVisibleBounds;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Sets the fields one by one; build() makes the AdEventData.
     */
    public static final class Builder {
        private String queryId;
        private String eventId;
        private String vastEvent;
        private String appState;
        private long nativeTime;
        private double nativeVolume;
        private boolean nativeViewHidden;
        private Bounds nativeViewBounds;
        private Bounds nativeViewVisibleBounds;

        public Builder queryId(String queryId) {
            this.queryId = queryId;
            return this;
        }

        public Builder eventId(String eventId) {
            this.eventId = eventId;
            return this;
        }

        public Builder vastEvent(String vastEvent) {
            this.vastEvent = vastEvent;
            return this;
        }

        public Builder appState(String appState) {
            this.appState = appState;
            return this;
        }

        public Builder nativeTime(long nativeTime) {
            this.nativeTime = nativeTime;
            return this;
        }

        public Builder nativeVolume(double nativeVolume) {
            this.nativeVolume = nativeVolume;
            return this;
        }

        public Builder nativeViewHidden(boolean nativeViewHidden) {
            this.nativeViewHidden = nativeViewHidden;
            return this;
        }

        public Builder nativeViewBounds(Bounds nativeViewBounds) {
            this.nativeViewBounds = nativeViewBounds;
            return this;
        }

        public Builder nativeViewVisibleBounds(Bounds nativeViewVisibleBounds) {
            this.nativeViewVisibleBounds = nativeViewVisibleBounds;
            return this;
        }

        public AdEventData build() {
            return new AdEventData(this);
        }
    }

    /**
     * A rectangle on the screen, in pixels.
     */
    public static final class Bounds {
        private final int left;
        private final int top;
        private final int height;
        private final int width;

        private Bounds(int left, int top, int height, int width) {
            this.left = left;
            this.top = top;
            this.height = height;
            this.width = width;
        }

        /**
         * Note the order: height before width.
         */
        public static Bounds create(int left, int top, int height, int width) {
            return new Bounds(left, top, height, width);
        }
    }
}
