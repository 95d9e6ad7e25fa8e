/*
 * Has no fields, so every instance is interchangeable and only the class itself carries meaning.
 */
package it.garsatix.radiodeejay.bus.events;

public class OptionGarsatixAscoltaDopoRefreshEvent {

    public OptionGarsatixAscoltaDopoRefreshEvent() {
    }

    public static OptionGarsatixAscoltaDopoRefreshEvent newInstance() {
        return new OptionGarsatixAscoltaDopoRefreshEvent();
    }

}
