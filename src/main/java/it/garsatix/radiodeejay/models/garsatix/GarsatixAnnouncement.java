package it.garsatix.radiodeejay.models.garsatix;

import java.io.Serializable;

/**
 * Announcement shown under a post; description is HTML.
 */
public class GarsatixAnnouncement implements Serializable {

    private static final long serialVersionUID = 1L;

    public String title;

    /**
     * Render it as markup; shown as plain text, the tags would appear.
     */
    public String description;

    public String url;
}
