/*
 * Holds an EarOneSong and a View in public, mutable fields; newInstance only forwards to the
 * constructor, storing nulls as given.
 */
package it.garsatix.radiodeejay.bus.events;

import android.view.View;

import it.garsatix.radiodeejay.models.earone.EarOneSong;

public class OptionSingRingSongEvent {

    public EarOneSong song;
    public View view;

    public OptionSingRingSongEvent(EarOneSong song, View view) {
        this.view = view;
        this.song = song;
    }

    public static OptionSingRingSongEvent newInstance(EarOneSong song, View view) {
        return new OptionSingRingSongEvent(song, view);
    }

}
