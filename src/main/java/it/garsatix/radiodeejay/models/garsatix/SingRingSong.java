package it.garsatix.radiodeejay.models.garsatix;

import java.io.Serializable;

/**
 * Lyrics of a song, with the masthead and rectangle adverts of the song page (HTML or a serialized
 * Google advert).
 */
public class SingRingSong implements Serializable {

    private static final long serialVersionUID = 1L;

    public String id;

    /**
     * The lyrics; empty when the song has none.
     */
    public String text;

    /**
     * Either HTML or a serialized Google advert; the rectangle field follows the same rule.
     */
    public String htmlAdvMastHead;

    public String htmlAdvBigrectangle;
}
