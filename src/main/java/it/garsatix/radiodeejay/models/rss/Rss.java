package it.garsatix.radiodeejay.models.rss;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Path;
import org.simpleframework.xml.Root;

import java.util.List;

/**
 * An RSS 2.0 feed (rss/channel/item), read by Retrofit's SimpleXML converter; everything but the
 * items is skipped.
 */
@Root(name = "rss", strict = false)
public class Rss {

    /**
     * The items of the channel, in feed order (WordPress: newest first); null when there is none
     */
    @Path("channel")
    @ElementList(entry = "item", inline = true, required = false)
    public List<Item> items;
}
