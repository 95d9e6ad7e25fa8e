package it.garsatix.radiodeejay.spice.requests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import it.garsatix.radiodeejay.host.AppHost;
import it.garsatix.radiodeejay.host.AppTestRunner;
import it.garsatix.radiodeejay.models.garsatix.responses.GarsatixParsedDetailBlogPostResponse;
import it.garsatix.radiodeejay.models.rss.Item;
import it.garsatix.radiodeejay.models.rss.response.BlogRssResponse;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * A blog's feed and a post's comments parsed (BlogRssRequest, ParseDetailBlogPostRequest).
 */
@RunWith(AppTestRunner.class)
public class BlogFeedTest {

    /**
     * The format of the response's map keys: year.month.day,hour:minute:second, zero-padded.
     */
    private static final DateTimeFormatter KEY = DateTimeFormatter.ofPattern("yyyy.MM.dd,HH:mm:ss");

    @Rule
    public final AppHost host = new AppHost();

    @Test
    public void theFeedOfAMonthKeysThePostsByDateAndPointsAtTheOneToShow() throws Exception {
        String feed = "http://anna.blog.station.example/feed/";
        // the blog's posts in the server's data: 1, 9 and 40 days ago
        LocalDate today = LocalDate.now();
        LocalDateTime newest = today.minusDays(1).atTime(8, 40);
        LocalDateTime second = today.minusDays(9).atTime(17, 15);
        LocalDateTime oldest = today.minusDays(40).atTime(10, 0);
        List<LocalDateTime> posts = List.of(newest, second, oldest);

        // the month of the second post, and its day: that post is the one to show
        BlogRssResponse month = new BlogRssRequest(feed, year(second), monthOf(second), String.valueOf(second.getDayOfMonth())).loadDataFromNetwork();
        assertEquals(keysIn(posts, second.getYear(), second.getMonthValue()), month.calendarHashMap.keySet());
        assertEquals(second.format(KEY), month.lastKey);
        assertEquals("Ospiti a sorpresa", month.calendarHashMap.get(month.lastKey).title);
        // no day: the newest post of the month
        BlogRssResponse latest = new BlogRssRequest(feed, year(newest), monthOf(newest)).loadDataFromNetwork();
        assertEquals(newest.format(KEY), latest.lastKey);

        // a month without posts gives way to the whole year
        int empty = 1;
        // There are only three posts, so at most three months of the newest post's year are taken,
        // and the loop stops by month 4.
        while (!keysIn(posts, newest.getYear(), empty).isEmpty()) {
            empty++;
        }
        BlogRssResponse year = new BlogRssRequest(feed, year(newest), String.valueOf(empty)).loadDataFromNetwork();
        // The newest post is in this year by construction, so it is the year's lastKey.
        assertEquals(keysIn(posts, newest.getYear(), 0), year.calendarHashMap.keySet());
        assertEquals(newest.format(KEY), year.lastKey);

        // the post and its comments as pages, with the form that sends a comment to that post
        Item post = latest.calendarHashMap.get(latest.lastKey);
        GarsatixParsedDetailBlogPostResponse page = new ParseDetailBlogPostRequest(post).loadDataFromNetwork();
        assertTrue(page.html, page.html.contains("<h1>La sveglia delle cinque</h1>") && page.html.contains("accendiamo le luci dello studio"));
        assertTrue(page.htmlCommments, page.htmlCommments.contains("Di: Paola") && page.htmlCommments.contains("Vi ascolto ogni mattina in macchina!"));
        // The closing quote pins the post id exactly, so a longer id beginning with the same
        // digits would not match.
        assertTrue(page.htmlCommments, page.htmlCommments.contains("Di: Gianni") && page.htmlCommments.contains("comment_post_ID=5001'"));
    }

    private static String year(LocalDateTime time) {
        return String.valueOf(time.getYear());
    }

    private static String monthOf(LocalDateTime time) {
        return String.valueOf(time.getMonthValue());
    }

    /**
     * The keys of the posts of a month (0: of the whole year)
     */
    private static Set<String> keysIn(List<LocalDateTime> posts, int year, int month) {
        // A month of 0 selects the whole year.
        Set<String> keys = new TreeSet<>();
        for (LocalDateTime post : posts) {
            if (post.getYear() == year && (month == 0 || post.getMonthValue() == month)) {
                keys.add(post.format(KEY));
            }
        }
        return keys;
    }
}
