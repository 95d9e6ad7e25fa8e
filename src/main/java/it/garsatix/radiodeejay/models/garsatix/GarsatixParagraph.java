/*
 * One paragraph of an article as Gson reads it; the title it shows comes from one of two fields,
 * chosen by is_ordered.
 */
package it.garsatix.radiodeejay.models.garsatix;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class GarsatixParagraph implements Serializable {

    private static final long serialVersionUID = 1L;

    @SerializedName("is_ordered")
    public int isOrdered;

    private String title = "";

    private String title_text = "";

    public String description;

    public String media;

    @SerializedName("listicle_type")
    public String listicleType;

    public int position = 0;

    public GarsatixParagraph() {
        description = "";
        media = "";
        listicleType = "";
        isOrdered = 0;
    }

    public static GarsatixParagraph newInstance() {
        return new GarsatixParagraph();
    }

    /**
     * Zero picks title_text, and any other value picks title, not just 1; for example, isOrdered 2
     * returns title. Both fields default to "", so a missing key yields an empty title.
     */
    public String getTitle() {
        if (isOrdered == 0) {
            // the title_text in is_odered = 0
            return title_text;
        } else {
            // the title string in is_ordered = 1
            return title;
        }
    }
}
