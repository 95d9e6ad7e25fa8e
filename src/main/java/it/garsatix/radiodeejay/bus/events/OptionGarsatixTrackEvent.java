/*
 * Pairs a GarsatixTrack with a View in public, non-final fields; newInstance forwards to the
 * constructor, and nulls are stored as given.
 */
package it.garsatix.radiodeejay.bus.events;

import android.view.View;

import it.garsatix.radiodeejay.models.garsatix.GarsatixTrack;

public class OptionGarsatixTrackEvent {

    public GarsatixTrack garsatixTrack;
    public View view;

    public OptionGarsatixTrackEvent(GarsatixTrack garsatixTrack, View view) {
        this.garsatixTrack = garsatixTrack;
        this.view = view;
    }

    public static OptionGarsatixTrackEvent newInstance(GarsatixTrack garsatixTrack, View view) {
        return new OptionGarsatixTrackEvent(garsatixTrack, view);
    }

}
