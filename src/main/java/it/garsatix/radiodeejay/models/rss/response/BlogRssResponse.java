package it.garsatix.radiodeejay.models.rss.response;

import it.garsatix.radiodeejay.models.rss.Item;

import java.io.Serializable;
import java.util.HashMap;

/**
 * The posts of a blog feed by publication date, made from Rss by BlogRssRequest.
 */
public class BlogRssResponse implements Serializable {

    /**
     * The map below starts empty rather than null, so posts can be put in at once.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The feed url of the blog
     */
    public String url;

    /**
     * The posts, keyed by publication date as "yyyy.MM.dd,HH:mm:ss"
     */
    public HashMap<String, Item> calendarHashMap = new HashMap<>();

    /**
     * The key of the post to show (the newest one, or the one of the day asked for)
     */
    public String lastKey;
}
