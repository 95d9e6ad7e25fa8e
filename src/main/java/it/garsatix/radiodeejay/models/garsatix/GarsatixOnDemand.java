/*
 * On-demand program entry from JSON, holding the ids of its podcast and reloaded feeds, its
 * images, terms and speakers. The no-argument constructor marks it REAL_PROGRAM. newInstance
 * builds an item that carries an advert string, with every other field empty.
 */
package it.garsatix.radiodeejay.models.garsatix;

import com.google.gson.annotations.SerializedName;

import it.garsatix.radiodeejay.models.adv.LayoutType;
import it.garsatix.radiodeejay.utils.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GarsatixOnDemand extends GarsatixAdvObj {

    private static final long serialVersionUID = 1L;

    public String id;

    public String title;

    public String description;

    @SerializedName("podcast_id")
    public String podcastId;

    @SerializedName("reloaded_id")
    public String reloadedId;

    public HashMap<String, String> images;

    public List<GarsatixTerm> terms;

    public List<GarsatixSpeaker> speakers;

    public GarsatixOnDemand() {
        layoutType = LayoutType.REAL_PROGRAM;
    }

    /**
     * Sets id to "0" and every other field to an empty string or an empty collection, so list and
     * speaker access does not meet null.
     */
    private GarsatixOnDemand(String adv, LayoutType layoutType) {
        super(adv, layoutType);

        this.id = "0";
        this.title = "";
        this.description = "";
        this.podcastId = "";
        this.reloadedId = "";
        this.images = new HashMap<>();
        this.terms = new ArrayList<>();
        this.speakers = new ArrayList<>();
    }

    public static GarsatixOnDemand newInstance(String adv, LayoutType layoutType) {
        return new GarsatixOnDemand(adv, layoutType);
    }

    /**
     * The formatting of the speakers list is entirely up to Utilities.serializeListOfSpeakers.
     */
    public String getSpeakersAsString() {
        return Utilities.serializeListOfSpeakers(speakers);
    }
}
