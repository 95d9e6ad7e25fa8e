/*
 * Pairs any Serializable item with a View; because the item is typed only as Serializable, a
 * receiver must check its runtime type before using it.
 */
package it.garsatix.radiodeejay.bus.events;

import android.view.View;

import java.io.Serializable;

public class OptionGarsatixReadLaterEvent {

    public Serializable item;
    public View view;

    public OptionGarsatixReadLaterEvent(Serializable item, View view) {
        this.item = item;
        this.view = view;
    }

    public static OptionGarsatixReadLaterEvent newInstance(Serializable item, View view) {
        return new OptionGarsatixReadLaterEvent(item, view);
    }

}
