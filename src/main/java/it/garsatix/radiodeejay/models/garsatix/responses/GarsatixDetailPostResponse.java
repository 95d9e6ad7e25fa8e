package it.garsatix.radiodeejay.models.garsatix.responses;

import it.garsatix.radiodeejay.models.garsatix.GarsatixPost;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A post ready to show: the post, its page as HTML and the image addresses of each photo gallery
 * in it, keyed by gallery id.
 */
public class GarsatixDetailPostResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    public GarsatixPost post;

    public String html;

    /**
     * HashMap and ArrayList rather than interfaces, so the declared types are themselves
     * Serializable.
     */
    public HashMap<String, ArrayList<String>> photogalleriesMap;
}
