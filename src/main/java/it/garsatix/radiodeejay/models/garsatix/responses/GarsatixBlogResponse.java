/*
 * Adds a blogs list to the fields shared by GarsatixResponse; nothing initializes it, so it is
 * null until filled.
 */
package it.garsatix.radiodeejay.models.garsatix.responses;

import it.garsatix.radiodeejay.models.garsatix.GarsatixBlog;

import java.io.Serializable;
import java.util.List;

/**
 * Response body holding the blog list.
 */
public class GarsatixBlogResponse extends GarsatixResponse implements Serializable {

    private static final long serialVersionUID = 1L;
    public List<GarsatixBlog> blogs;
}
