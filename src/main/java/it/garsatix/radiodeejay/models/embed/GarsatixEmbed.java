package it.garsatix.radiodeejay.models.embed;

import java.io.Serializable;

/**
 * oEmbed answer for a link inside a post: the HTML that shows it.
 */
public class GarsatixEmbed implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Null when the answer carries no html.
     */
    public String html;
}
