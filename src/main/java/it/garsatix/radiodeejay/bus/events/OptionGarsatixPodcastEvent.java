/*
 * Bundles a Garsatix50PodcastItem with a View in public, reassignable fields, storing the
 * references as given without copying or null checks.
 */
package it.garsatix.radiodeejay.bus.events;

import android.view.View;

import it.garsatix.radiodeejay.models.garsatix.Garsatix50PodcastItem;

public class OptionGarsatixPodcastEvent {

    public Garsatix50PodcastItem garsatix50PodcastItem;
    public View view;

    public OptionGarsatixPodcastEvent(Garsatix50PodcastItem garsatix50PodcastItem, View view) {
        this.garsatix50PodcastItem = garsatix50PodcastItem;
        this.view = view;
    }

    /**
     * Forwards both arguments unchanged to the constructor.
     */
    public static OptionGarsatixPodcastEvent newInstance(Garsatix50PodcastItem garsatix50PodcastItem, View view) {
        return new OptionGarsatixPodcastEvent(garsatix50PodcastItem, view);
    }

}
