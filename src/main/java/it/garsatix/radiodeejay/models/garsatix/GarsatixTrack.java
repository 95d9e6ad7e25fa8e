/*
 * Chart track from JSON with iTunes, audio, video and ring ids, a numeric position and a textual
 * previous position, plus its personas. The no-argument constructor marks it REAL_AUDIO. The
 * two-argument constructor builds an item that carries an advert string, with empty fields.
 */
package it.garsatix.radiodeejay.models.garsatix;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import it.garsatix.radiodeejay.models.adv.LayoutType;

import java.util.ArrayList;
import java.util.List;

public class GarsatixTrack extends GarsatixAdvObj {

    private static final long serialVersionUID = 1L;

    public String id;
    public String name;
    public String url;
    public String coverUrl;

    @SerializedName("track_itunes_id")
    public String trackItunesId;

    @SerializedName("track_audio_file")
    public String trackAudioFile;

    @SerializedName("track_video_file")
    public String trackVideoFile;

    @SerializedName("previous_position")
    public String previousPosition;

    @SerializedName("track_singring_id")
    public String singRingId;

    public String weeks;

    public Integer position;

    public List<Persona> personas;

    public GarsatixTrack() {
        layoutType = LayoutType.REAL_AUDIO;
    }

    public GarsatixTrack(String adv, LayoutType layoutType) {
        // coverUrl is the only field left null here.
        super(adv, layoutType);

        this.id = "";
        this.name = "";
        this.url = "";
        this.trackItunesId = "";
        this.trackAudioFile = "";
        this.trackVideoFile = "";
        this.previousPosition = "";
        this.singRingId = "";
        this.weeks = "";
        this.position = 0;
        this.personas = new ArrayList<>();
    }

    public static GarsatixTrack newInstance(String adv, LayoutType layoutType) {
        return new GarsatixTrack(adv, layoutType);
    }

    /**
     * Joins the names of the non-null personas with ", ", so names A, then a null entry, then B
     * give "A, B". The separator is added only once the text is non-empty, so a first persona with
     * an empty name puts no comma before the next name.
     */
    public String getPersonasAsString() {
        String personasDesc = "";
        if ((personas != null) && (personas.size()> 0)) {
            for (Persona persona : personas) {
                if (persona != null) {
                    if (!TextUtils.isEmpty(personasDesc)) {
                        personasDesc += ", ";
                    }
                    personasDesc += persona.name;
                }
            }
        }
        return personasDesc;
    }

    /**
     * Parses the JSON string, so "12" gives 12, while null, empty or non-numeric text gives 0. A
     * fallback 0 cannot be told apart from a real previous position of 0.
     */
    public Integer getPreviousPosition() {
        Integer previousPosition;
        try {
            previousPosition = Integer.valueOf(this.previousPosition);
        } catch (Exception e) {
            previousPosition = 0;
        }
        return previousPosition;
    }
}
