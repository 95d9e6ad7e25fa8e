/*
 * Carries no data; only its class distinguishes it from other events.
 */
package it.garsatix.radiodeejay.bus.events;

public class OptionInteractEvent {

    public OptionInteractEvent() {
        // Nothing to do...
    }

    public static OptionInteractEvent newInstance() {
        return new OptionInteractEvent();
    }

}
