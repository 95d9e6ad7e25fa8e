/*
 * Pairs a FavAudio with a View in two public, non-final fields; newInstance just calls the
 * constructor, and neither argument is checked for null.
 */
package it.garsatix.radiodeejay.bus.events;

import android.view.View;

import it.garsatix.radiodeejay.models.garsatix.FavAudio;

public class OptionGarsatixFavAudioEvent {

    public FavAudio favAudio;
    public View view;

    public OptionGarsatixFavAudioEvent(FavAudio favAudio, View view) {
        this.favAudio = favAudio;
        this.view = view;
    }

    public static OptionGarsatixFavAudioEvent newInstance(FavAudio favAudio, View view) {
        return new OptionGarsatixFavAudioEvent(favAudio, view);
    }

}
