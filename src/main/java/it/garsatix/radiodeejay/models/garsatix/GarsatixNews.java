/*
 * News item parsed from JSON that defaults to the REAL_EDITORIAL layout through its no-argument
 * constructor. A factory builds an item that carries an advert string and a chosen layout.
 * isListContentType reports whether content_type marks the item as a list.
 */
package it.garsatix.radiodeejay.models.garsatix;

import com.google.gson.annotations.SerializedName;

import it.garsatix.radiodeejay.models.adv.LayoutType;

import java.util.HashMap;

public class GarsatixNews extends GarsatixAdvObj {

    private static final long serialVersionUID = 1L;

    public static final String LIST_CONTENT = "Lista";

    public String id;

    public String title;

    public String date;

    public String description;

    public String kicker;

    public String link;

    public String target;

    public HashMap<String, String> images;

    @SerializedName("content_type")
    public String contentType;

    public GarsatixNews() {
        layoutType = LayoutType.REAL_EDITORIAL;
    }

    /**
     * id starts as "0" rather than empty, and target is the only text field left null here.
     */
    private GarsatixNews(String adv, LayoutType layoutType) {
        super(adv, layoutType);

        this.id = "0";
        this.title = "";
        this.date = "";
        this.description = "";
        this.kicker = "";
        this.link = "";
        this.images = new HashMap<>();
        this.contentType = "";
    }

    public static GarsatixNews newInstance(String adv, LayoutType layoutType) {
        return new GarsatixNews(adv, layoutType);
    }

    /**
     * Exact, case-sensitive match, so "Lista" returns true, while "lista" or a null contentType
     * returns false.
     */
    public boolean isListContentType() {
        if (contentType == null) {
            return false;
        } else {
            return contentType.equals(LIST_CONTENT);
        }
    }
}
