/*
 * Blog entry parsed from feed JSON, with blog_name and blog_feed renamed through SerializedName.
 * The public no-argument constructor, which Gson uses, sets the layout to REAL_EDITORIAL.
 * newInstance instead builds an item that carries an advert string and the given layout.
 */
package it.garsatix.radiodeejay.models.garsatix;

import com.google.gson.annotations.SerializedName;

import it.garsatix.radiodeejay.models.adv.LayoutType;

import java.util.HashMap;

public class GarsatixBlog extends GarsatixAdvObj {

    private static final long serialVersionUID = 1L;

    @SerializedName("blog_name")
    public String blogName;

    @SerializedName("blog_feed")
    public String blogFeed;

    public String title;

    public String link;

    public String target;

    public String description;

    public HashMap<String, String> images;

    public GarsatixBlog() {
        layoutType = LayoutType.REAL_EDITORIAL;
    }

    /**
     * Private, so these items come only through newInstance. All text fields are empty and images
     * is an empty map, so UI code that reads them meets no nulls.
     */
    private GarsatixBlog(String adv, LayoutType layoutType) {
        super(adv, layoutType);

        this.blogName = "";
        this.blogFeed = "";
        this.title = "";
        this.link = "";
        this.target = "";
        this.description = "";
        this.images = new HashMap<>();
    }

    public static GarsatixBlog newInstance(String adv, LayoutType layoutType) {
        return new GarsatixBlog(adv, layoutType);
    }
}
