/*
 * Adds a virals list of posts to the fields shared by GarsatixResponse; nothing initializes it, so
 * it starts null.
 */
package it.garsatix.radiodeejay.models.garsatix.responses;

import it.garsatix.radiodeejay.models.garsatix.GarsatixPost;

import java.io.Serializable;
import java.util.List;

/**
 * Response body holding the most shared posts.
 */
public class GarsatixViralResponse extends GarsatixResponse implements Serializable {

    private static final long serialVersionUID = 1L;
    public List<GarsatixPost> virals;
}
