package it.garsatix.radiodeejay.models.garsatix;

import org.joda.time.DateTime;

/**
 * A whole post, as opened in the detail screen and kept in the read-later list: a news entry
 * (same JSON keys) whose link and date are read through getters.
 */
public class GarsatixPost extends GarsatixNews {

    private static final long serialVersionUID = 1L;

    /**
     * link is the inherited news field, so it is filled from the same JSON key.
     */
    public String getLinkUrl() {
        return link;
    }

    /**
     * Reads date as ISO 8601 (e.g. "2016-03-12T10:30:00+01:00"); null when absent or not in that
     * form.
     */
    public DateTime getDate() {
        if (date == null) {
            return null;
        }
        try {
            // Joda parses the ISO text and returns the instant in the default time zone.
            return new DateTime(date);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
