/*
 * Pairs an on-air program response with a View in public, reassignable fields; the response is
 * stored by reference, so later changes to it show through the event.
 */
package it.garsatix.radiodeejay.bus.events;

import android.view.View;

import it.garsatix.radiodeejay.models.garsatix.responses.GarsatixOnAirProgramResponse;

public class OptionProgramEvent {

    public GarsatixOnAirProgramResponse garsatixOnAirProgramResponse;
    public View view;

    public OptionProgramEvent(GarsatixOnAirProgramResponse garsatixOnAirProgramResponse, View view) {
        this.view = view;
        this.garsatixOnAirProgramResponse = garsatixOnAirProgramResponse;
    }

    /**
     * Only forwards to the constructor.
     */
    public static OptionProgramEvent newInstance(GarsatixOnAirProgramResponse garsatixOnAirProgramResponse, View view) {
        return new OptionProgramEvent(garsatixOnAirProgramResponse, view);
    }

}
