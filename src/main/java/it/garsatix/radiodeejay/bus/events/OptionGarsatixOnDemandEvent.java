/*
 * Bundles a GarsatixOnDemand item with a View in public, reassignable fields, so a receiver gets
 * both from a single object.
 */
package it.garsatix.radiodeejay.bus.events;

import android.view.View;

import it.garsatix.radiodeejay.models.garsatix.GarsatixOnDemand;

public class OptionGarsatixOnDemandEvent {

    public GarsatixOnDemand garsatixOnDemand;
    public View view;

    public OptionGarsatixOnDemandEvent(GarsatixOnDemand garsatixOnDemand, View view) {
        this.garsatixOnDemand = garsatixOnDemand;
        this.view = view;
    }

    /**
     * Same as calling the constructor; nulls pass through unchecked.
     */
    public static OptionGarsatixOnDemandEvent newInstance(GarsatixOnDemand garsatixOnDemand, View view) {
        return new OptionGarsatixOnDemandEvent(garsatixOnDemand, view);
    }

}
