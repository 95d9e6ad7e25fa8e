/*
 * Stand-in for com.krux.androidsdk.aggregator.KruxEventAggregator (the Krux / Salesforce DMP
 * Android SDK), which no registry serves: only the calls the app makes. Nothing is sent; each call
 * is logged and kept in RECORDED_CALLS so a test can see that the app reached it.
 */
package com.krux.androidsdk.aggregator;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class KruxEventAggregator {

    private static final String TAG = "KruxEventAggregator";
    private static final int MAX_RECORDED = 50;

    /**
     * The latest calls, oldest first.
     */
    public static final List<String> RECORDED_CALLS = new ArrayList<String>();

    /**
     * Starts the SDK. The real one then fetches the user's segments and hands them to the callback;
     * the stand-in has none, so the callback is never called.
     *
     * @param configId the Krux configuration id
     * @param debug    whether the SDK logs verbosely
     */
    public static void initialize(Context context, String configId, KruxSegments segmentsCallback, boolean debug) {
        record("initialize " + configId + " " + debug);
    }

    /**
     * Tracks a page view.
     *
     * @param pageName     page (here: app) name
     * @param pageAttributes page attributes, may be null
     * @param userAttributes user attributes, may be null
     */
    public static void trackPageView(String pageName, Bundle pageAttributes, Bundle userAttributes) {
        record("trackPageView " + pageName + " " + pageAttributes + " " + userAttributes);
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
