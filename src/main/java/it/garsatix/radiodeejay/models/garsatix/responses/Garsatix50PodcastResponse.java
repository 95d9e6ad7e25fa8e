/*
 * The top-50 podcast answer: a bare array, so the class itself is the list of items.
 */
package it.garsatix.radiodeejay.models.garsatix.responses;

import it.garsatix.radiodeejay.models.garsatix.Garsatix50PodcastItem;

import java.io.Serializable;
import java.util.ArrayList;

public class Garsatix50PodcastResponse extends ArrayList<Garsatix50PodcastItem> implements Serializable {

    private static final long serialVersionUID = 1L;
}
