/*
 * Scheduled program entry from JSON, with time_start and time_end read into timeStart and timeEnd
 * as plain strings. The no-argument constructor marks it REAL_PROGRAM. newInstance builds an item
 * that carries an advert string, with empty fields.
 */
package it.garsatix.radiodeejay.models.garsatix;

import com.google.gson.annotations.SerializedName;

import it.garsatix.radiodeejay.models.adv.LayoutType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GarsatixPalinsestoProgram extends GarsatixAdvObj {

    private static final long serialVersionUID = 1L;

    public String id;

    public String url;

    public String title;

    public String description;

    public String mode;

    @SerializedName("time_start")
    public String timeStart;

    @SerializedName("time_end")
    public String timeEnd;

    public HashMap<String, String> images;

    public List<GarsatixSpeaker> speakers;

    /**
     * Has no SerializedName, so Gson matches it by its own field name.
     */
    public String dateString;

    public GarsatixPalinsestoProgram() {
        layoutType = LayoutType.REAL_PROGRAM;
    }

    /**
     * Sets id to "0" and every other field to an empty string or an empty collection, so readers
     * of an advert item meet no nulls.
     */
    private GarsatixPalinsestoProgram(String adv, LayoutType layoutType) {
        super(adv, layoutType);

        id = "0";
        url = "";
        title = "";
        description = "";
        mode = "";
        timeStart = "";
        timeEnd = "";
        images = new HashMap<>();
        speakers = new ArrayList<>();
        dateString = "";
    }

    public static GarsatixPalinsestoProgram newInstance(String adv, LayoutType layoutType) {
        return new GarsatixPalinsestoProgram(adv, layoutType);
    }
}
