package it.garsatix.radiodeejay.models.garsatix.responses;

import com.google.gson.annotations.SerializedName;

import it.garsatix.radiodeejay.models.garsatix.Garsatix50PodcastItem;
import it.garsatix.radiodeejay.models.garsatix.GarsatixOnDemand;
import it.garsatix.radiodeejay.models.garsatix.GarsatixPodcast;
import it.garsatix.radiodeejay.models.garsatix.GarsatixReloaded;
import it.garsatix.radiodeejay.models.garsatix.GarsatixSpeaker;
import it.garsatix.radiodeejay.utils.Utilities;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * A program on one day: its data, the day's podcasts and replay, and the adverts of the page. id is
 * the program id; date comes as yyyyMMdd and is rewritten as dd/MM/yyyy before playback.
 */
public class GarsatixProgramDetailResponse extends GarsatixResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    public String title;

    public HashMap<String, String> images;

    /**
     * The image of the detail page.
     */
    public String imageUrlDetail;

    public List<GarsatixSpeaker> speakers;

    /**
     * The JSON key is "podcast", singular, while the field is plural.
     */
    @SerializedName("podcast")
    public List<GarsatixPodcast> podcasts;

    /**
     * The day's replay; null when there is none.
     */
    public GarsatixReloaded reloaded;

    /**
     * The web page of the program.
     */
    public String programUrl;

    public GarsatixOnDemand garsatixOnDemand;

    /**
     * Advert of each slot: HTML or a serialized Google advert.
     */
    public String htmlAdvMastHead;

    public String htmlAdvBigrectangle;

    public String htmlAdvFloor;

    public GarsatixProgramDetailResponse() {
    }

    /**
     * Copies every field; the podcast list is a new list, so replacing or changing it leaves the
     * original alone.
     */
    public GarsatixProgramDetailResponse(GarsatixProgramDetailResponse other) {
        // The fields of GarsatixResponse (htmlAdv, layoutType, id, url, date) are copied as well.
        this.htmlAdv = other.htmlAdv;
        this.layoutType = other.layoutType;
        this.id = other.id;
        this.url = other.url;
        this.date = other.date;
        this.title = other.title;
        // Everything but podcasts is shared with the original, so changing images or speakers
        // changes both.
        this.images = other.images;
        this.imageUrlDetail = other.imageUrlDetail;
        this.speakers = other.speakers;
        // A new list holding the same GarsatixPodcast objects; a null list stays null.
        this.podcasts = (other.podcasts != null) ? new ArrayList<>(other.podcasts) : null;
        this.reloaded = other.reloaded;
        this.programUrl = other.programUrl;
        this.garsatixOnDemand = other.garsatixOnDemand;
        this.htmlAdvMastHead = other.htmlAdvMastHead;
        this.htmlAdvBigrectangle = other.htmlAdvBigrectangle;
        this.htmlAdvFloor = other.htmlAdvFloor;
    }

    /**
     * The program of a top-50 podcast with that podcast alone, dated dd/MM/yyyy. Program fields
     * stay unset when the podcast has no program, and date when it has no date.
     */
    public GarsatixProgramDetailResponse(Garsatix50PodcastItem item) {
        // item.audio must not be null; its program may be.
        Garsatix50PodcastItem.Program program = item.audio.program;
        // Created even without a program, so garsatixOnDemand is never null after this
        // constructor.
        this.garsatixOnDemand = new GarsatixOnDemand();
        if (program != null) {
            // Concatenating with "" gives the id in string form.
            this.id = program.id + "";
            this.title = program.title;
            this.images = program.images;
            this.programUrl = program.url;
            if (program.images != null) {
                // The detail image is picked only when there are images.
                this.imageUrlDetail = Utilities.getProgrammaImageForDetail(program.images);
            }
            this.garsatixOnDemand.id = this.id;
            this.garsatixOnDemand.title = program.title;
            this.garsatixOnDemand.images = program.images;
        }
        Date day = item.audio.getDate();
        if (day != null) {
            // Already in dd/MM/yyyy, so no yyyyMMdd rewrite is needed for this date.
            this.date = new SimpleDateFormat("dd/MM/yyyy", Locale.ITALY).format(day);
        }
        this.podcasts = new ArrayList<>();
        // Always exactly one podcast, the item's own.
        this.podcasts.add(new GarsatixPodcast(item));
    }

    /**
     * Joins speaker data through a shared helper; speakers may be null.
     */
    public String getSpeakersAsString() {
        return Utilities.serializeListOfSpeakers(speakers);
    }
}
