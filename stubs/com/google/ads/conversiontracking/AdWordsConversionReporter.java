/*
 * Stand-in for com.google.ads.conversiontracking.AdWordsConversionReporter (Google's AdWords
 * conversion tracking SDK, a zip download), which no registry serves: only the call the app makes.
 * Nothing is sent; each call is logged and kept in RECORDED_CALLS so a test can see that the app
 * reached it.
 */
package com.google.ads.conversiontracking;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class AdWordsConversionReporter {

    private static final String TAG = "AdWordsConversion";
    private static final int MAX_RECORDED = 50;

    /**
     * The latest calls, oldest first.
     */
    public static final List<String> RECORDED_CALLS = new ArrayList<String>();

    /**
     * Reports a conversion.
     *
     * @param isRepeatable whether the same conversion may be counted again
     */
    public static void reportWithConversionId(Context context, String conversionId, String label, String value,
            boolean isRepeatable) {
        // The real reporter sends the conversion; this stub only logs and records it.
        String call = "reportWithConversionId " + conversionId + " " + label + " " + value + " " + isRepeatable;
        Log.d(TAG, call);
        synchronized (RECORDED_CALLS) {
            RECORDED_CALLS.add(call);
            if (RECORDED_CALLS.size() > MAX_RECORDED) {
                RECORDED_CALLS.remove(0);
            }
        }
    }
}
