/*
 * Web radio channel from JSON with HLS and HDS stream URLs and a metadata URL. Its featured flag
 * and status are kept as private strings and exposed only as a boolean and an enum.
 */
package it.garsatix.radiodeejay.models.garsatix;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

public class GarsatixWebradio extends GarsatixAdvObj {

    private static final String IS_FEATURED = "1";

    public int id;

    public String url;

    public String title;

    public String description;

    public HashMap<String, String> images;

    @SerializedName("streaming_url_hls")
    public String streamingUrlHls;

    @SerializedName("streaming_url_hds")
    public String streamingUrlHds;

    @SerializedName("metadata_url")
    public String metadataUrl;

    @SerializedName("is_featured")
    private String isFeatured;

    private String status;

    public String htmlAdvBigrectangle;

    public String htmlAdvFloor;

    /**
     * True only for the exact string "1"; null, "0" or any other value gives false.
     */
    public boolean getIsFeatured() {
        if (isFeatured == null) {
            return false;
        }
        return isFeatured.equals(IS_FEATURED);
    }

    /**
     * valueOf needs the exact constant name, such as "coming_soon". Any other string throws
     * IllegalArgumentException, and a null status throws NullPointerException.
     */
    public StatusValue getStatus() {
        return StatusValue.valueOf(status);
    }

    /** Values of the JSON status, spelt as the server sends them. */
    public enum StatusValue { on, off, coming_soon }
}
