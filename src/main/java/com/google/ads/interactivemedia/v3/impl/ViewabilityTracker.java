/*
 * Measures the ad view's screen position, visible area, hidden state and music-stream volume, and
 * packs them with a timestamp into AdEventData sent through the EventDispatcher under the ad
 * session id. startTracking registers this object as the session's viewability listener, so the
 * dispatcher can call sendEvent to build viewability events; stopTracking removes it.
 * registerLifecycleCallbacks separately hooks activity lifecycle callbacks, but only after
 * setTrackingEnabled(true). The inner listener and the tracker share foregroundActivity, so pause
 * and resume of one tracked activity become "inactive" and "active" app-state events. The clock
 * can be swapped through the protected constructor.
 */
package com.google.ads.interactivemedia.v3.impl;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.app.Application.ActivityLifecycleCallbacks;
import android.content.Context;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.os.Bundle;
import android.view.View;

import com.google.ads.interactivemedia.v3.impl.data.AdEventData;

public class ViewabilityTracker implements EventDispatcher.ViewabilityEventListener {
    private String adSessionId;
    private final EventDispatcher eventDispatcher;
    private ActivityLifecycleListener lifecycleListener;
    /**
     * The activity whose lifecycle is followed: set on the first pause seen while null, and
     * cleared when that activity is destroyed.
     */
    private Activity foregroundActivity;
    private View adView;
    private Clock clock;
    /**
     * Gates only registerLifecycleCallbacks; it starts false, so setTrackingEnabled(true) must
     * come before registration or nothing is registered.
     */
    private boolean trackingEnabled;

    public ViewabilityTracker(String adSessionId, EventDispatcher eventDispatcher, View adView) {
        this(adSessionId, eventDispatcher, adView, new SystemClock());
    }

    /**
     * Lets a caller supply its own Clock in place of the wall-clock default; tracking starts
     * disabled with no listener and no foreground activity.
     */
    protected ViewabilityTracker(String adSessionId, EventDispatcher eventDispatcher, View adView, Clock clock) {
        this.adSessionId = adSessionId;
        this.eventDispatcher = eventDispatcher;
        this.adView = adView;
        this.clock = clock;
        this.foregroundActivity = null;
        this.lifecycleListener = null;
        this.trackingEnabled = false;
    }

    private Application getApplication() {
        // Lifecycle callbacks can only be registered on an Application, so any other application
        // context yields null, and callers then skip registering or unregistering.
        Context applicationContext = adView.getContext().getApplicationContext();
        return applicationContext instanceof Application ? (Application) applicationContext : null;
    }

    /**
     * Callers pass "" for the VAST event or app state they do not set, so every event carries the
     * full set of view measurements.
     */
    public AdEventData createEvent(String queryId, String eventId, String vastEvent, String appState) {
        //Generate the bounds of the view and of the viewable region, whether the view is hidden, and the audio volume
        AdEventData.Bounds viewBounds = this.getViewBounds();
        AdEventData.Bounds visibleBounds = this.getVisibleBounds();
        boolean viewHidden = this.isViewHidden();
        double audioVolume = this.getAudioVolume();
        // The timestamp is read after all measurements, so it marks when sampling finished.
        long nativeTime = this.clock.now();
        //create event with all the information
        return AdEventData.builder().queryId(queryId).eventId(eventId)
                .vastEvent(vastEvent).appState(appState).nativeTime(nativeTime)
                .nativeVolume(audioVolume).nativeViewHidden(viewHidden)
                .nativeViewBounds(viewBounds).nativeViewVisibleBounds(visibleBounds).build();
    }

    public void startTracking() {
        // The session id is the key; stopTracking removes the listener by that same id.
        this.eventDispatcher.addViewabilityListener(this, this.adSessionId);
    }

    @Override
    public void sendEvent(String queryId, String eventId) {
        AdEventData data = this.createEvent(queryId, eventId, "", "");
        AdEvent evt = new AdEvent(AdEvent.EventCategory.activityMonitor, AdEvent.EventType.viewability, this.adSessionId, data);
        this.eventDispatcher.send(evt);
    }

    @Override
    public void sendEvent(String queryId, String eventId, String vastEvent) {
        AdEventData data = this.createEvent(queryId, eventId, vastEvent, "");
        AdEvent evt = new AdEvent(AdEvent.EventCategory.activityMonitor, AdEvent.EventType.viewability, this.adSessionId, data);
        this.eventDispatcher.send(evt);
    }

    protected void setTrackingEnabled(boolean enabled) {
        this.trackingEnabled = enabled;
    }

    public void stopTracking() {
        this.eventDispatcher.removeViewabilityListener(this.adSessionId);
    }

    @TargetApi(VERSION_CODES.ICE_CREAM_SANDWICH)
    public void registerLifecycleCallbacks() {
        // Both the API-level check and the enabled flag must hold; otherwise the call does
        // nothing.
        if (VERSION.SDK_INT >= VERSION_CODES.ICE_CREAM_SANDWICH && this.trackingEnabled) {
            //application lifecycle events are only supported by API level 14+
            Application application = this.getApplication();
            if (application != null) {
                // A new listener is made on each call; the field keeps only the latest, which is
                // the one unregistered later.
                this.lifecycleListener = new ActivityLifecycleListener();
                application.registerActivityLifecycleCallbacks(this.lifecycleListener);
            }
        }
    }

    @TargetApi(VERSION_CODES.ICE_CREAM_SANDWICH)
    public void unregisterLifecycleCallbacks() {
        if (VERSION.SDK_INT >= VERSION_CODES.ICE_CREAM_SANDWICH) {
            Application application = this.getApplication();
            if (application != null && this.lifecycleListener != null) {
                application.unregisterActivityLifecycleCallbacks(this.lifecycleListener);
            }
        }
    }

    public double getAudioVolume() {
        AudioManager audioManager = (AudioManager) this.adView.getContext().getSystemService(Context.AUDIO_SERVICE);
        // Volume is the current-to-maximum ratio of the music stream, e.g. level 5 of a maximum of
        // 15 gives about 0.333; without an AudioManager it reports 0.0.
        return audioManager != null ? (double) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / (double) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) : 0.0D;
    }

    public boolean isViewHidden() {
        //the view counts as hidden unless part of it is visible on screen and it is shown
        Rect r = new Rect();
        // Hidden when getGlobalVisibleRect returns false, meaning no part is visible, or when the
        // view or an ancestor is not visible.
        return !(this.adView.getGlobalVisibleRect(r) && this.adView.isShown());
    }

    public AdEventData.Bounds getViewBounds() {
        int[] location = new int[2];
        // location[0] receives x and location[1] receives y, in screen coordinates.
        this.adView.getLocationOnScreen(location);

        // Bounds.create takes left, top, height, width in that order, height before width, as in
        // getVisibleBounds too.
        AdEventData.Bounds bounds = AdEventData.Bounds.create(location[0], location[1], this.adView.getHeight(), this.adView.getWidth());
        return bounds;
    }

    public AdEventData.Bounds getVisibleBounds() {
        Rect r = new Rect();
        // Unlike isViewHidden, this also requires a window token, so a view detached from any
        // window counts as not visible.
        boolean visible = this.adView.getGlobalVisibleRect(r) && this.adView.getWindowToken() != null && this.adView.isShown();
        if(!visible) {
            //view is not visible
            r.set(0, 0, 0, 0);
        }

        // The rect comes from getGlobalVisibleRect, not getLocationOnScreen, so its origin can
        // differ from getViewBounds for the same view.
        AdEventData.Bounds bounds = AdEventData.Bounds.create(r.left, r.top, r.height(), r.width());
        return bounds;
    }

    @TargetApi(VERSION_CODES.ICE_CREAM_SANDWICH)
    protected class ActivityLifecycleListener implements ActivityLifecycleCallbacks {
        @Override
        public void onActivityPaused(Activity activity) {
            // The first activity paused while none is tracked becomes the tracked one; e.g. A
            // pauses and sends "inactive", then a later pause of B is ignored until A is
            // destroyed.
            if(ViewabilityTracker.this.foregroundActivity == null || ViewabilityTracker.this.foregroundActivity == activity) {
                ViewabilityTracker.this.foregroundActivity = activity;
                AdEventData eventData = ViewabilityTracker.this.createEvent("", "", "", "inactive");
                AdEvent evt = new AdEvent(AdEvent.EventCategory.activityMonitor, AdEvent.EventType.appStateChanged, ViewabilityTracker.this.adSessionId, eventData);
                ViewabilityTracker.this.eventDispatcher.send(evt);
            }

        }

        @Override
        public void onActivityResumed(Activity activity) {
            // Only the tracked activity's resume sends "active"; before any pause the field is
            // null, so no resume matches.
            if(ViewabilityTracker.this.foregroundActivity == activity) {
                AdEventData eventData = ViewabilityTracker.this.createEvent("", "", "", "active");
                AdEvent evt = new AdEvent(AdEvent.EventCategory.activityMonitor, AdEvent.EventType.appStateChanged, ViewabilityTracker.this.adSessionId, eventData);
                ViewabilityTracker.this.eventDispatcher.send(evt);
            }

        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // Destroying the tracked activity clears it and unregisters this listener, ending
            // app-state events for the session.
            if(ViewabilityTracker.this.foregroundActivity == activity) {
                ViewabilityTracker.this.foregroundActivity = null;
                Application application = ViewabilityTracker.this.getApplication();
                if(application != null) {
                    application.unregisterActivityLifecycleCallbacks(ViewabilityTracker.this.lifecycleListener);
                }
            }

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }
    }

    private static class SystemClock implements Clock {
        private SystemClock() {
        }

        @Override
        public long now() {
            // Wall-clock milliseconds since the epoch.
            return System.currentTimeMillis();
        }
    }

    public interface Clock {
        long now();
    }
}
