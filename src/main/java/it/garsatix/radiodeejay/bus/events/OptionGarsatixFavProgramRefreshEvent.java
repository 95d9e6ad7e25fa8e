/*
 * Holds no state; instances differ only by class, so any instance can stand for another.
 */
package it.garsatix.radiodeejay.bus.events;

public class OptionGarsatixFavProgramRefreshEvent {

    public OptionGarsatixFavProgramRefreshEvent() {
    }

    public static OptionGarsatixFavProgramRefreshEvent newInstance() {
        return new OptionGarsatixFavProgramRefreshEvent();
    }

}
