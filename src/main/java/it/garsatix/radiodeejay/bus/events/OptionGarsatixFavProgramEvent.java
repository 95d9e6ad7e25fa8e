/*
 * Pairs a FavProgram with a View in public, non-final fields; the static newInstance only forwards
 * to the constructor and no argument is checked for null.
 */
package it.garsatix.radiodeejay.bus.events;

import android.view.View;

import it.garsatix.radiodeejay.models.garsatix.FavProgram;

public class OptionGarsatixFavProgramEvent {

    public FavProgram favProgram;
    public View view;

    public OptionGarsatixFavProgramEvent(FavProgram favProgram, View view) {
        this.view = view;
        this.favProgram = favProgram;
    }

    public static OptionGarsatixFavProgramEvent newInstance(FavProgram favProgram, View view) {
        return new OptionGarsatixFavProgramEvent(favProgram, view);
    }

}
