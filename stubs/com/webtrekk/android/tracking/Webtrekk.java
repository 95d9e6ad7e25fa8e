/*
 * Stand-in for com.webtrekk.android.tracking.Webtrekk (the legacy 3.x Webtrekk tracking SDK), which
 * no registry serves: only the calls the app makes. Nothing is sent; each call is logged and kept
 * in RECORDED_CALLS so a test can see that the app reached it.
 */
package com.webtrekk.android.tracking;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Webtrekk {

    private static final String TAG = "Webtrekk";
    private static final int MAX_RECORDED = 50;

    /**
     * The latest calls, oldest first, e.g. "trackAction app.home.open {cs1=x}".
     */
    public static final List<String> RECORDED_CALLS = new ArrayList<String>();

    /**
     * Address of the tracking server.
     */
    public static void setServerUrl(String serverUrl) {
        record("setServerUrl " + serverUrl);
    }

    /**
     * Account id of the tracked app.
     */
    public static void setTrackId(String trackId) {
        record("setTrackId " + trackId);
    }

    public static void activityStart(Activity activity) {
        record("activityStart " + activity.getClass().getSimpleName());
    }

    public static void activityStop(Activity activity) {
        record("activityStop " + activity.getClass().getSimpleName());
    }

    /**
     * Tracks a page view/action.
     *
     * @param pageId page name
     * @param action action (click) name
     * @param params extra parameters, may be null
     */
    public static void trackAction(String pageId, String action, Map<String, String> params) {
        record("trackAction " + pageId + " " + action + " " + params);
    }

    private static void record(String call) {
        Log.d(TAG, call);
        synchronized (RECORDED_CALLS) {
            RECORDED_CALLS.add(call);
            if (RECORDED_CALLS.size() > MAX_RECORDED) {
                RECORDED_CALLS.remove(0);
            }
        }
    }
}
