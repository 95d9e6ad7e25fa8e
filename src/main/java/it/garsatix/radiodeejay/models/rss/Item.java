package it.garsatix.radiodeejay.models.rss;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.io.Serializable;
import java.util.List;

/**
 * An item of an RSS feed: a blog post, or a comment in a comments feed.
 */
@Root(name = "item", strict = false)
public class Item implements Serializable {

    /**
     * Fixed id, so serialized copies survive compatible field changes.
     */
    private static final long serialVersionUID = 1L;

    /**
     * required = false: a missing element leaves the field null instead of failing the whole feed,
     * and strict = false on the class lets unknown elements pass.
     */
    @Element(name = "title", required = false)
    public String title;

    @Element(name = "link", required = false)
    public String link;

    /**
     * RFC 822 date, e.g. "Mon, 04 Jan 2016 10:30:00 +0000"
     */
    @Element(name = "pubDate", required = false)
    public String pubDate;

    /**
     * The summary
     */
    @Element(name = "description", required = false)
    public String description;

    /**
     * The whole text as HTML (content:encoded)
     */
    @Element(name = "encoded", required = false)
    public String content;

    /**
     * The "comments" elements: the page of the comments and, in WordPress feeds, their number
     * (slash:comments, same local name, so both are kept here in feed order)
     */
    @ElementList(entry = "comments", inline = true, required = false)
    public List<String> comments;

    /**
     * The feed of the comments (wfw:commentRss)
     */
    @Element(name = "commentRss", required = false)
    public String commentRss;

    /**
     * The unique id; in WordPress feeds "http://host/?p=POST_ID"
     */
    @Element(name = "guid", required = false)
    public String guid;
}
