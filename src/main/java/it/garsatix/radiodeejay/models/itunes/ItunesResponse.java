package it.garsatix.radiodeejay.models.itunes;

import java.io.Serializable;
import java.util.List;

/**
 * Answer of the iTunes search and lookup calls.
 */
public class ItunesResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * GarsatixPicassoProvider reads only the first result.
     */
    public List<Result> results;

    /**
     * A track found.
     */
    public static class Result implements Serializable {

        /**
         * A nested Serializable class needs its own fixed id.
         */
        private static final long serialVersionUID = 1L;

        /**
         * Address of a short preview of the track.
         */
        public String previewUrl;

        /**
         * Name of the track's artist.
         */
        public String artistName;

        /**
         * Cover of 100x100 pixels.
         */
        public String artworkUrl100;
    }
}
