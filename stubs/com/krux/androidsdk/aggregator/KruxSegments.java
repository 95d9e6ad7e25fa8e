/*
 * Stand-in for com.krux.androidsdk.aggregator.KruxSegments (the Krux / Salesforce DMP Android SDK),
 * which no registry serves: the callback the app passes to KruxEventAggregator.initialize().
 */
package com.krux.androidsdk.aggregator;

/**
 * Receives the user's audience segments.
 */
public interface KruxSegments {

    /**
     * @param segments the segments, comma separated
     */
    void getSegments(String segments);
}
