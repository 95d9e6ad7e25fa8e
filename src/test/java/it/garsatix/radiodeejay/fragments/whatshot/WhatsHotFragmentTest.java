/*
 * Drives the What's Hot section end to end inside a launched FirstLevelActivity, checking the news
 * list, the drawer's unread badge and the special section. Each test builds the activity from a
 * launch intent, then waits on the AppHost rule until the wanted child tab of WhatsHotFragment
 * exists and its list has loaded. State is shared through GarsatixApplication (the badge count,
 * the advert exposure cap) and the default shared preferences ("last_news_timestamp"). The drawer
 * and badge checks depend on the news having been counted before the list is opened. The
 * controller field lets close() tear down whichever activity a test built.
 */
package it.garsatix.radiodeejay.fragments.whatshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import it.garsatix.radiodeejay.GarsatixApplication;
import it.garsatix.radiodeejay.R;
import it.garsatix.radiodeejay.activities.FirstLevelActivity;
import it.garsatix.radiodeejay.activities.PostDetailActivity;
import it.garsatix.radiodeejay.host.AppHost;
import it.garsatix.radiodeejay.host.AppTestRunner;
import it.garsatix.radiodeejay.models.garsatix.GarsatixNews;
import it.garsatix.radiodeejay.player.PlayerLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * F1 and F3: the What's Hot news list (paged on scroll, opening the article, the drawer's badge)
 * and the special section's films.
 */
@RunWith(AppTestRunner.class)
public class WhatsHotFragmentTest {

    /**
     * Sets up the app's services, media info and network answers before each test, and clears them
     * after.
     */
    @Rule
    public final AppHost host = new AppHost();

    /**
     * Stays null if a test fails before building its activity, which is why close() checks it.
     */
    private ActivityController<FirstLevelActivity> controller;

    @Before
    public void noInterstitial() {
        // the interstitial's exposures are used up, so the sections open at once
        GarsatixApplication.setAdvExposureCap(0);
    }

    @After
    public void close() {
        // Resets the cap that noInterstitial set to 0, so a later test does not start with it
        // still at 0.
        GarsatixApplication.setAdvExposureCap(-1);
        if (controller != null) {
            // Runs the lifecycle in its required order, so the activity's own teardown runs before
            // the next test.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void newsListLoadsMoreOnScrollOpensTheArticleAndClearsTheBadge() throws Exception {
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), FirstLevelActivity.class);
        // Starts on another section, so the What's Hot badge is counted before the news list has
        // ever been opened.
        launch.putExtra("fragment_id", "PREFERITI");
        controller = Robolectric.buildActivity(FirstLevelActivity.class, launch).setup();
        FirstLevelActivity activity = controller.get();
        GarsatixApplication app = GarsatixApplication.getInstance();
        // nothing read yet: every news of the first page is new
        host.waitUntil("the news badge", Duration.ofSeconds(20), () -> app.getNewsBadge() > 0);
        // Kept to compare with the drawer's number and, later, with the size of the first page.
        int unread = app.getNewsBadge();
        openDrawer(activity);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.badge).getVisibility());
        assertEquals(String.valueOf(unread), ((TextView) activity.findViewById(R.id.badge_value)).getText().toString());

        activity.findViewById(R.id.tv_menu_wh).performClick();
        // The menu click only records the started intent. Feeding it back through newIntent,
        // between pause and resume, makes this same activity switch section.
        controller.pause().newIntent(shadowOf(activity).getNextStartedActivity()).resume();
        NewsFragment news = (NewsFragment) tab(activity, NewsFragment.class);
        host.waitUntil("the news", Duration.ofSeconds(20), () -> news.mNews.size() > 1);
        // a masthead row, then the first page of news: those the badge counted
        assertEquals(unread + 1, news.mNews.size());
        // Opening the list marks its news as read.
        assertEquals(0, app.getNewsBadge());
        // The stored timestamp is the date of the first news row, index 1, because index 0 is the
        // masthead.
        assertEquals(news.mNews.get(1).date, PreferenceManager.getDefaultSharedPreferences(activity).getString("last_news_timestamp", ""));
        openDrawer(activity);
        assertEquals(View.GONE, activity.findViewById(R.id.badge).getVisibility());

        ListView list = (ListView) news.getView().findViewById(R.id.list);
        // Selecting the last row is the scroll to the end that asks for the next page.
        list.setSelection(list.getCount() - 1);
        host.waitUntil("the next page", Duration.ofSeconds(20), () -> news.mNews.size() > unread + 1);
        List<String> ids = new ArrayList<>();
        // Starts at 1 to skip the masthead, so ids holds news only.
        for (GarsatixNews item : news.mNews.subList(1, news.mNews.size())) {
            ids.add(item.id);
        }
        assertEquals("no news twice", ids.size(), new HashSet<>(ids).size());
        // Each id from 1009 through 1026, 18 in all, must be present once both pages are in.
        for (int id = 1009; id <= 1026; id++) {
            assertTrue("news " + id + " listed", ids.contains(String.valueOf(id)));
        }

        // read up to the third news: the next start counts the two newer ones
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("last_news_timestamp", news.mNews.get(3).date).commit();
        // A full restart makes the app count the badge again against the new timestamp.
        controller.pause().stop().restart().start().resume();
        host.waitUntil("the badge counted again", Duration.ofSeconds(20), () -> app.getNewsBadge() == 2);

        // ids has no masthead, so the list position is one more. For example, "1003" at ids index
        // 20 is list row 21.
        int lista = ids.indexOf("1003") + 1;
        shadowOf(list).performItemClick(lista);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(PostDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("1003", open.getStringExtra("key_post_id"));
        // The article is opened as part of a list, not as a film.
        assertTrue(open.getBooleanExtra("key_post_is_list", false));
    }

    /**
     * A next page that fails, with the network lost for a moment, is asked again at the next scroll
     */
    @Test
    public void aNextPageThatFailedIsAskedAgainAtTheNextScroll() throws Exception {
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), FirstLevelActivity.class);
        // Opens What's Hot directly, with no badge step.
        launch.putExtra("fragment_id", "WHATS_HOT");
        controller = Robolectric.buildActivity(FirstLevelActivity.class, launch).setup();
        FirstLevelActivity activity = controller.get();
        NewsFragment news = (NewsFragment) tab(activity, NewsFragment.class);
        host.waitUntil("the news", Duration.ofSeconds(20), () -> news.mNews.size() > 1);
        // Includes the masthead row. Any growth past it means a next page arrived.
        int firstPage = news.mNews.size();
        ListView list = (ListView) news.getView().findViewById(R.id.list);

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] networks = connectivity.getAllNetworkInfo();
        // Marks every network the manager reports as disconnected, keeping the originals in
        // networks to restore them.
        for (NetworkInfo network : networks) {
            shadowOf(connectivity).setNetworkInfo(network.getType(), ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    network.getType(), 0, false, NetworkInfo.State.DISCONNECTED));
        }
        list.setSelection(list.getCount() - 1);
        PlayerLog.idle(host, Duration.ofSeconds(2));
        // With no network the scroll to the end adds nothing.
        assertEquals(firstPage, news.mNews.size());
        for (NetworkInfo network : networks) {
            // Puts back each original NetworkInfo for its type.
            shadowOf(connectivity).setNetworkInfo(network.getType(), network);
        }
        // Moving to the top and back to the end makes a new scroll to the end, which must ask for
        // the failed page again.
        list.setSelection(0);
        PlayerLog.idle(host, Duration.ofSeconds(1));
        list.setSelection(list.getCount() - 1);
        host.waitUntil("the next page", Duration.ofSeconds(20), () -> news.mNews.size() > firstPage);
    }

    @Test
    public void specialSectionListsTheFilmsAndOpensThemAsFilmPosts() throws Exception {
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), FirstLevelActivity.class);
        launch.putExtra("fragment_id", "WHATS_HOT");
        // The page index the section opens on is the ordinal of SPECIAL.
        launch.putExtra("selected_page", WhatsHotFragment.SelectedPage.SPECIAL.ordinal());
        controller = Robolectric.buildActivity(FirstLevelActivity.class, launch).setup();
        FirstLevelActivity activity = controller.get();
        SponsoredSectionFragment special = (SponsoredSectionFragment) tab(activity, SponsoredSectionFragment.class);
        // More than one entry means films beyond the first row.
        host.waitUntil("the films", Duration.ofSeconds(20), () -> special.mNews.size() > 1);
        List<String> texts = AppHost.visibleTexts(special.getView());
        assertTrue(texts.toString(), texts.contains("Il Viaggio, al cinema da giovedì"));
        // A news title that is not a film must not appear in the special section.
        assertFalse(texts.contains("I Fari Spenti annunciano il nuovo album"));

        ListView list = (ListView) special.getView().findViewById(R.id.list);
        // Position 1 is the first film, matching mNews.get(1) below.
        shadowOf(list).performItemClick(1);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(PostDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(special.mNews.get(1).id, open.getStringExtra("key_post_id"));
        // The film flag tells the detail screen to show a film post.
        assertTrue(open.getBooleanExtra("key_post_is_film", false));
    }

    /**
     * Taps the toolbar's drawer button, as the user opens the drawer
     */
    private static void openDrawer(FirstLevelActivity activity) {
        // The toolbar's first ImageButton child is the drawer button. Clicking it is what a tap
        // does, and the loop stops there.
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
                return;
            }
        }
        // Fails the test at once when the toolbar has no such button.
        throw new AssertionError("no drawer button");
    }

    /**
     * The What's Hot tab of that class, once the section has built it
     */
    private Fragment tab(FirstLevelActivity activity, Class<? extends Fragment> cls) throws Exception {
        // A one-element array, because the lambda cannot assign a local variable.
        Fragment[] found = new Fragment[1];
        host.waitUntil("the tab " + cls.getSimpleName(), Duration.ofSeconds(20), () -> {
            Fragment section = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
            // The section must already be WhatsHotFragment, and getFragments can be null before
            // any child has been added.
            if (section instanceof WhatsHotFragment && section.getChildFragmentManager().getFragments() != null) {
                for (Fragment f : section.getChildFragmentManager().getFragments()) {
                    // A tab counts only once its view exists, since callers look up views in it
                    // right away.
                    if (cls.isInstance(f) && f.getView() != null) {
                        found[0] = f;
                    }
                }
            }
            // Keeps polling the looper until a match is found or 20 seconds pass.
            return found[0] != null;
        });
        return found[0];
    }
}
