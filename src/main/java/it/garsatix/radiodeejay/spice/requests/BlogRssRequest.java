package it.garsatix.radiodeejay.spice.requests;

import com.octo.android.robospice.request.SpiceRequest;

import it.garsatix.radiodeejay.models.rss.Item;
import it.garsatix.radiodeejay.models.rss.Rss;
import it.garsatix.radiodeejay.models.rss.response.BlogRssResponse;
import it.garsatix.radiodeejay.spice.retrofit.XmlApiInterface;
import it.garsatix.radiodeejay.utils.DateUtilities;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.converter.SimpleXMLConverter;

/**
 * The posts of a blog in one month, keyed by publication date ("yyyy.MM.dd,HH:mm:ss"). A month
 * without posts gives way to the whole year. The post to show (lastKey) is the newest one, or,
 * when a day is given, the newest one of that day if there is one.
 */
public class BlogRssRequest extends SpiceRequest<BlogRssResponse> {

    /**
     * The fields are fixed width and go from largest to smallest, so the string order of the keys
     * is the date order. An example key is "2016.03.05,09:30:00".
     */
    private static final String KEY_FORMAT = "yyyy.MM.dd,HH:mm:ss";
    private static final String FEED_SUFFIX = "/feed/";

    private String feedUrl;
    private String year;
    private String month;
    private String day;

    /**
     * @param feedUrl the blog feed ("http://host/feed/")
     * @param month   1 for January
     */
    public BlogRssRequest(String feedUrl, String year, String month) {
        this(feedUrl, year, month, null);
    }

    /**
     * @param feedUrl the blog feed ("http://host/feed/")
     * @param month   1 for January
     * @param day     the day whose post is to be shown
     */
    public BlogRssRequest(String feedUrl, String year, String month, String day) {
        super(BlogRssResponse.class);
        this.feedUrl = feedUrl;
        this.year = year;
        this.month = month;
        this.day = day;
    }

    @Override
    public BlogRssResponse loadDataFromNetwork() throws Exception {
        String blogUrl = feedUrl.endsWith(FEED_SUFFIX) ? feedUrl.substring(0, feedUrl.length() - FEED_SUFFIX.length()) : feedUrl;
        XmlApiInterface xmlApi = new RestAdapter.Builder()
                .setEndpoint(ServerUrl.reach(blogUrl))
                .setConverter(new SimpleXMLConverter())
                .build()
                .create(XmlApiInterface.class);

        // The month archive comes first. An empty month, or one that gives 404, falls back to the
        // year.
        List<Item> items = getItems(xmlApi, true);
        if (items.isEmpty()) {
            items = getItems(xmlApi, false);
        }

        BlogRssResponse response = new BlogRssResponse();
        response.url = feedUrl;
        // pubDate is RFC 822 with English day and month names, hence Locale.US whatever the device
        // language. An unparsable date fails the whole request.
        SimpleDateFormat pubDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        for (Item item : items) {
            Date published = item.pubDate != null ? pubDateFormat.parse(item.pubDate.trim()) : null;
            if (published != null) {
                // Items without a pubDate are left out. Two items published in the same second
                // share a key, and the later one replaces the earlier.
                response.calendarHashMap.put(DateUtilities.convertDateToString(published, KEY_FORMAT), item);
            }
        }

        List<String> keys = new ArrayList<>(response.calendarHashMap.keySet());
        // Newest first, so keys.get(0) is the newest post.
        Collections.sort(keys, Collections.reverseOrder());
        if (!keys.isEmpty()) {
            response.lastKey = keys.get(0);
        }
        if (day != null) {
            // Month and day are padded to match the keys, and the year is used as given. Year
            // "2016", month "3", day "5" gives "2016.03.05,".
            String dayPrefix = year + "." + twoDigits(month) + "." + twoDigits(day) + ",";
            for (String key : keys) {
                // The keys are newest first, so the first match is the newest post of the day.
                // With no match, lastKey stays the overall newest.
                if (key.startsWith(dayPrefix)) {
                    response.lastKey = key;
                    break;
                }
            }
        }
        return response;
    }

    /**
     * Blocking: the items of the month (or of the year) feed; none when the blog has no such
     * archive (404)
     */
    private List<Item> getItems(XmlApiInterface xmlApi, boolean ofMonth) {
        Rss rss;
        try {
            rss = ofMonth ? xmlApi.getBlogRss(year, month) : xmlApi.getBlogRss(year);
        } catch (RetrofitError e) {
            // Only a 404 means "no such archive". Every other error fails the request.
            if (e.getResponse() != null && e.getResponse().getStatus() == 404) {
                return new ArrayList<>();
            }
            throw e;
        }
        return (rss != null && rss.items != null) ? rss.items : new ArrayList<Item>();
    }

    private static String twoDigits(String number) {
        // Only a single character is padded: "3" becomes "03", and "" becomes "0".
        return number.length() < 2 ? "0" + number : number;
    }
}
