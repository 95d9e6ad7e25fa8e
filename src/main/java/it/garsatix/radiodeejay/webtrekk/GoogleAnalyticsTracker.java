/*
 * Wraps Google Analytics, creating one Tracker per TrackerName on first request and reusing it
 * afterwards. Session starts and screen views both use the APP_TRACKER tracker, obtained with the
 * application context. Session hits are events with category "ux", the action's string value and
 * no label. trackEvent sets the screen name on the shared tracker before sending a screen view.
 */
package it.garsatix.radiodeejay.webtrekk;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class GoogleAnalyticsTracker {
    public enum TrackerName {
        APP_TRACKER,
    }

    public enum SessionAction {
        START("appstart"),
        RESUME("resume");

        String value;

        SessionAction(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public enum SessionCategory {
        UX("ux");

        String value;

        SessionCategory(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    static String PROPERTY_ID = "UA-00000000-0";
    /**
     * Filled lazily by getTracker; getTrackers returns this same map.
     */
    private HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

    /**
     * Synchronized, so concurrent first calls for one name create only one Tracker.
     */
    synchronized public Tracker getTracker(TrackerName trackerId, Context context) {
        if (!mTrackers.containsKey(trackerId)) {
            Tracker t = GoogleAnalytics.getInstance(context).newTracker(PROPERTY_ID);
            mTrackers.put(trackerId, t);
        }
        return mTrackers.get(trackerId);
    }

    public HashMap<TrackerName, Tracker> getTrackers() {
        return mTrackers;
    }

    /**
     * Implemented by objects that can supply a GoogleAnalyticsTracker instance.
     */
    public interface GoogleAnalyticsInterface {
        GoogleAnalyticsTracker getGoogleAnalyTicsTracker();
    }

    public void startSessionForApplicationWithAction(Context context, SessionAction action) {
        Log.d("ANALYTICS", "Starting analytics");
        Tracker tracker = getTracker(TrackerName.APP_TRACKER, context.getApplicationContext());
        // The action string comes from the enum; START gives "appstart" and RESUME gives "resume".
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(GoogleAnalyticsTracker.SessionCategory.UX.getValue())
                .setAction(action.getValue())
                .setLabel(null)
                .build());
    }

    public void trackEvent(String screenName, Context context) {
        Tracker tracker = getTracker(TrackerName.APP_TRACKER, context.getApplicationContext());
        // The screen name stays set on the tracker, so later hits from it carry this name until
        // another call replaces it.
        tracker.setScreenName(screenName);
        Log.d("GoogleAnalytics", screenName);
        tracker.send(new HitBuilders.AppViewBuilder().build());
    }
}
