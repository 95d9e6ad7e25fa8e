package it.garsatix.radiodeejay.models.garsatix.responses;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A blog post ready to show: its page and its comments as HTML, and the image addresses of each
 * photo gallery in it, keyed by gallery id.
 */
public class GarsatixParsedDetailBlogPostResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    public String html;

    public String htmlCommments;

    /**
     * HashMap and ArrayList rather than interfaces, so the declared types are Serializable.
     */
    public HashMap<String, ArrayList<String>> photogalleriesMap;
}
