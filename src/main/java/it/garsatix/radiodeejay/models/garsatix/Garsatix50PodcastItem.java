package it.garsatix.radiodeejay.models.garsatix;

import it.garsatix.radiodeejay.models.adv.LayoutType;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * One row of the top-50 podcast chart, parsed with Gson; the no-arg constructor defaults the
 * layout to an audio item.
 */
public class Garsatix50PodcastItem extends GarsatixAdvObj {

    private static final long serialVersionUID = 1L;

    /**
     * Position in the chart.
     */
    public Integer position;

    public Audio audio;

    public Garsatix50PodcastItem() {
        // Gson builds rows through this constructor, so they start as REAL_AUDIO unless the JSON
        // sets the layout.
        layoutType = LayoutType.REAL_AUDIO;
    }

    /**
     * The charted podcast; besides the podcast fields it carries its program and its date.
     */
    public static class Audio extends GarsatixPodcast {

        private static final long serialVersionUID = 1L;

        /**
         * The program the audio belongs to; may be absent.
         */
        public Program program;

        /**
         * Day of the episode as yyyyMMdd.
         */
        private String date;

        /**
         * Returns null when the date is absent or not in the form yyyyMMdd.
         */
        public Date getDate() {
            if (date == null) {
                return null;
            }
            try {
                // A new format on every call, since SimpleDateFormat is not thread-safe. Parsing
                // is lenient: "20161301" gives 1 January 2017. The result is midnight in the
                // default time zone.
                return new SimpleDateFormat("yyyyMMdd", Locale.ITALY).parse(date);
            } catch (ParseException e) {
                return null;
            }
        }
    }

    /**
     * The program of a charted podcast; id is numeric in the JSON.
     */
    public static class Program implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * An int, unlike the string ids of the podcast classes, so a non-numeric id makes Gson
         * fail the parse.
         */
        public int id;

        public String title;

        public String url;

        public HashMap<String, String> images;
    }
}
