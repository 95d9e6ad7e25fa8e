package it.garsatix.radiodeejay.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import it.garsatix.radiodeejay.GarsatixApplication;
import it.garsatix.radiodeejay.R;
import it.garsatix.radiodeejay.adapters.BlogCalendarAdapter;
import it.garsatix.radiodeejay.fragments.BlogDetailFragment;
import it.garsatix.radiodeejay.fragments.calendar.BlogCalendarMonthFragment;
import it.garsatix.radiodeejay.fragments.whatshot.BlogFragment;
import it.garsatix.radiodeejay.fragments.whatshot.WhatsHotFragment;
import it.garsatix.radiodeejay.host.AppHost;
import it.garsatix.radiodeejay.host.AppTestRunner;
import it.garsatix.radiodeejay.models.garsatix.GarsatixBlog;
import it.garsatix.radiodeejay.models.garsatix.responses.GarsatixBlogResponse;
import it.garsatix.radiodeejay.spice.requests.BlogsRequest;

import java.time.Duration;
import java.time.LocalDate;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * F4 the bloggers and a blog (its latest post, the calendar, a blog opened by a post's address)
 * and F5 a comment on a blog post.
 */
@RunWith(AppTestRunner.class)
public class BlogDetailActivityTest {

    @Rule
    public final AppHost host = new AppHost();

    @After
    public void interstitialAgain() {
        GarsatixApplication.setAdvExposureCap(-1);
    }

    @Test
    public void bloggerOpensTheLatestPostWithItsComments() throws Exception {
        GarsatixApplication.setAdvExposureCap(0);
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), FirstLevelActivity.class);
        launch.putExtra("fragment_id", "WHATS_HOT");
        launch.putExtra("selected_page", WhatsHotFragment.SelectedPage.BLOG.ordinal());
        ActivityController<FirstLevelActivity> home = Robolectric.buildActivity(FirstLevelActivity.class, launch).setup();
        host.waitUntil("the bloggers", Duration.ofSeconds(20),
                () -> AppHost.visibleTexts(home.get().getWindow().getDecorView()).contains("Dal Il Blog di Anna"));
        Fragment section = home.get().getSupportFragmentManager().findFragmentById(R.id.content_frame);
        ListView bloggers = null;
        for (Fragment tab : section.getChildFragmentManager().getFragments()) {
            if (tab instanceof BlogFragment) {
                bloggers = (ListView) tab.getView().findViewById(R.id.list);
            }
        }
        // row 0 is the masthead
        shadowOf(bloggers).performItemClick(1);
        Intent intent = shadowOf(home.get()).getNextStartedActivity();
        home.pause().stop().destroy();

        BlogDetailFragment blog = shown(intent);
        assertTrue(post(blog).contains("<h1>La sveglia delle cinque</h1>"));
        assertTrue(comments(blog).contains("Vi ascolto ogni mattina in macchina!"));
        assertEquals("IL BLOG DI ANNA", ((TextView) blog.getActivity().findViewById(R.id.toolbar_title_tv)).getText().toString());
    }

    @Test
    public void calendarPicksAnEarlierPostOfTheBlog() throws Exception {
        BlogDetailFragment blog = shown(anna());
        BlogDetailActivity activity = (BlogDetailActivity) blog.getActivity();
        activity.findViewById(R.id.calendarContainer).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        ActivityController<BlogCalendarActivity> calendar = Robolectric.buildActivity(BlogCalendarActivity.class, pick).setup();

        // "Ospiti a sorpresa", nine days ago: in this month or the one before
        LocalDate day = LocalDate.now().minusDays(9);
        if (day.getMonthValue() != LocalDate.now().minusDays(1).getMonthValue()) {
            calendar.get().findViewById(R.id.prev_month_btn).performClick();
        }
        BlogCalendarMonthFragment[] month = new BlogCalendarMonthFragment[1];
        host.waitUntil("the month's posts", Duration.ofSeconds(20), () -> {
            month[0] = shownMonth(calendar.get());
            return month[0] != null && month[0].getView().findViewById(R.id.loading).getVisibility() == View.GONE;
        });
        GridView grid = (GridView) month[0].getView().findViewById(R.id.calendar_gv);
        String[] days = ((BlogCalendarAdapter) grid.getAdapter()).days;
        int cell = Arrays.asList(days).indexOf(String.valueOf(day.getDayOfMonth()));
        shadowOf(grid).performItemClick(cell);
        assertTrue(calendar.get().isFinishing());

        shadowOf(activity).receiveResult(pick, shadowOf(calendar.get()).getResultCode(), shadowOf(calendar.get()).getResultIntent());
        host.waitUntil("the earlier post", Duration.ofSeconds(20), () -> post(blog).contains("<h1>Ospiti a sorpresa</h1>"));
        assertTrue(comments(blog).contains("La puntata più divertente del mese."));
    }

    @Test
    public void postAddressOpensThatPostOfItsBlog() throws Exception {
        GarsatixBlog anna = (GarsatixBlog) anna().getSerializableExtra("key_blog");
        // the address of "Ospiti a sorpresa", as a push or the read later list give it
        String link = anna.blogFeed.replace("feed/", "") + LocalDate.now().minusDays(9).toString().replace('-', '/') + "/ospiti-a-sorpresa/";
        Intent push = new Intent(RuntimeEnvironment.getApplication(), BlogDetailActivity.class);
        push.setData(Uri.parse(link));
        push.putExtra("from_push", true);
        BlogDetailFragment[] blog = new BlogDetailFragment[1];
        BlogDetailActivity activity = Robolectric.buildActivity(BlogDetailActivity.class, push).setup().get();
        host.waitUntil("the post", Duration.ofSeconds(20), () -> {
            blog[0] = (BlogDetailFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
            return blog[0] != null && blog[0].getView() != null && post(blog[0]) != null;
        });
        assertTrue(post(blog[0]).contains("<h1>Ospiti a sorpresa</h1>"));
        assertEquals("IL BLOG DI ANNA", ((TextView) activity.findViewById(R.id.toolbar_title_tv)).getText().toString());
    }

    @Test
    public void commentIsSentAndListedAndAnInvalidEmailIsRefused() throws Exception {
        Intent intent = anna();
        BlogDetailFragment blog = shown(intent);
        WebView form = (WebView) blog.getView().findViewById(R.id.web_view_comments);
        assertTrue(comments(blog).contains("comment_post_ID=5001"));

        shadowOf(form).getWebViewClient().shouldOverrideUrlLoading(form,
                "sendcomment://comment?author=Mario&email=mario.rossi&comment=Senza%20posta&comment_post_ID=5001");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.blog_comment_email_fail), ShadowToast.getTextOfLatestToast());
        shadowOf(form).getWebViewClient().shouldOverrideUrlLoading(form,
                "sendcomment://comment?author=Mario&email=mario%40rossi.it&comment=Buongiorno%20a%20tutti&comment_post_ID=5001");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.blog_comment_sent), ShadowToast.getTextOfLatestToast());

        // listed when the post is opened again
        long deadline = System.nanoTime() + Duration.ofSeconds(20).toNanos();
        String listed;
        do {
            listed = comments(shown(intent));
        } while (!listed.contains("Buongiorno a tutti") && System.nanoTime() < deadline);
        assertTrue(listed, listed.contains("<b>Di: Mario</b>"));
        assertFalse(listed.contains("Senza posta"));
    }

    /**
     * The intent that the bloggers list gives for Anna's blog
     */
    private Intent anna() throws Exception {
        GarsatixBlogResponse bloggers = new BlogsRequest().loadDataFromNetwork();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BlogDetailActivity.class);
        intent.putExtra("key_blog", bloggers.blogs.get(1));
        return intent;
    }

    /**
     * The blog, once its post and comments are shown
     */
    private BlogDetailFragment shown(Intent intent) throws Exception {
        BlogDetailActivity activity = Robolectric.buildActivity(BlogDetailActivity.class, intent).setup().get();
        BlogDetailFragment blog = (BlogDetailFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        host.waitUntil("the blog post", Duration.ofSeconds(20), () -> comments(blog) != null);
        return blog;
    }

    /**
     * The month page on screen, once it has its view
     */
    private static BlogCalendarMonthFragment shownMonth(BlogCalendarActivity calendar) {
        ViewPager pager = (ViewPager) calendar.findViewById(R.id.calendar_pager);
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        return page.getView() != null ? (BlogCalendarMonthFragment) page : null;
    }

    private static String post(BlogDetailFragment blog) {
        return html((WebView) blog.getView().findViewById(R.id.web_view));
    }

    private static String comments(BlogDetailFragment blog) {
        return html((WebView) blog.getView().findViewById(R.id.web_view_comments));
    }

    private static String html(WebView web) {
        return shadowOf(web).getLastLoadDataWithBaseURL() == null ? null : shadowOf(web).getLastLoadDataWithBaseURL().data;
    }
}
