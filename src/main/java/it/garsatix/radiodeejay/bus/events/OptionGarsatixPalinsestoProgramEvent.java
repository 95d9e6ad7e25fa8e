/*
 * Bundles a GarsatixPalinsestoProgram with a View in public, reassignable fields; nothing is
 * copied or validated, so the holder shares whatever objects the caller passes.
 */
package it.garsatix.radiodeejay.bus.events;

import android.view.View;

import it.garsatix.radiodeejay.models.garsatix.GarsatixPalinsestoProgram;

public class OptionGarsatixPalinsestoProgramEvent {

    public GarsatixPalinsestoProgram garsatixPalinsestoProgram;
    public View view;

    public OptionGarsatixPalinsestoProgramEvent(GarsatixPalinsestoProgram garsatixPalinsestoProgram, View view) {
        this.garsatixPalinsestoProgram = garsatixPalinsestoProgram;
        this.view = view;
    }

    /**
     * Only forwards both arguments to the constructor.
     */
    public static OptionGarsatixPalinsestoProgramEvent newInstance(GarsatixPalinsestoProgram garsatixPalinsestoProgram, View view) {
        return new OptionGarsatixPalinsestoProgramEvent(garsatixPalinsestoProgram, view);
    }

}
