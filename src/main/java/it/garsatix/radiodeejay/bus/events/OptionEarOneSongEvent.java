/*
 * Pairs an EarOneSong with a View in two public, mutable fields; newInstance only forwards to the
 * constructor, so nulls are stored as given.
 */
package it.garsatix.radiodeejay.bus.events;

import android.view.View;

import it.garsatix.radiodeejay.models.earone.EarOneSong;

public class OptionEarOneSongEvent {

    public EarOneSong earOneSong;
    public View view;

    public OptionEarOneSongEvent(EarOneSong earOneSong, View view) {
        this.view = view;
        this.earOneSong = earOneSong;
    }

    public static OptionEarOneSongEvent newInstance(EarOneSong earOneSong, View view) {
        return new OptionEarOneSongEvent(earOneSong, view);
    }

}
