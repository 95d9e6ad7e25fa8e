/*
 * Checks the home activity's start and its drawer. The first test waits for the On Air content,
 * then clicks the entries for programs, favourites, What's Hot and settings in turn. Each click
 * records an intent for FirstLevelActivity itself; the intent is fed back through newIntent so the
 * same activity switches section, and the toolbar title must show the expected name. The second
 * test fetches the news list, stores the date of its item at index 2 as last seen, and expects
 * both the app's badge count and the drawer's badge to read 2.
 */
package it.garsatix.radiodeejay.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import it.garsatix.radiodeejay.GarsatixApplication;

import it.garsatix.radiodeejay.R;
import it.garsatix.radiodeejay.host.AppHost;
import it.garsatix.radiodeejay.host.AppTestRunner;
import it.garsatix.radiodeejay.models.garsatix.GarsatixNews;
import it.garsatix.radiodeejay.spice.requests.NewsRequest;

import java.time.Duration;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * A1: the app opens on On Air, the drawer's entries open their sections, and the drawer counts
 * the news not seen yet.
 */
@RunWith(AppTestRunner.class)
public class FirstLevelActivityTest {

    @Rule
    public final AppHost host = new AppHost();

    @Test
    public void opensOnAirAndTheDrawerOpensEachSection() throws Exception {
        ActivityController<FirstLevelActivity> controller = Robolectric.buildActivity(FirstLevelActivity.class).setup();
        FirstLevelActivity activity = controller.get();
        // The toolbar title view is kept and read after every section change.
        TextView title = (TextView) activity.findViewById(R.id.toolbar_title_tv);
        host.waitUntil("the program on air", Duration.ofSeconds(20),
                () -> AppHost.visibleTexts(activity.getWindow().getDecorView()).contains("BRANO IN ONDA"));
        assertEquals("ON AIR", title.getText().toString());

        // entries and titles are parallel arrays: index i pairs a drawer entry with the title its
        // section shows.
        int[] entries = {R.id.tv_menu_programmi, R.id.tv_menu_preferiti, R.id.tv_menu_wh, R.id.tv_menu_impostazioni};
        String[] titles = {"PROGRAMMI", "PREFERITI", "WHAT'S HOT", "IMPOSTAZIONI"};
        for (int i = 0; i < entries.length; i++) {
            activity.findViewById(entries[i]).performClick();
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(FirstLevelActivity.class.getName(), next.getComponent().getClassName());
            // pause, newIntent and resume deliver the intent to the existing activity instead of
            // building a new one.
            controller.pause().newIntent(next).resume();
            String expected = titles[i];
            // expected is a fresh local on each round because the lambda cannot capture the
            // changing i.
            host.waitUntil("the section " + expected, Duration.ofSeconds(10),
                    () -> title.getText().toString().equals(expected));
        }
        assertTrue(AppHost.visibleTexts(activity.getWindow().getDecorView()).size() > 1);
        controller.pause().stop().destroy();
    }

    @Test
    public void theDrawerShowsHowManyNewsAreNewerThanTheLastSeen() throws Exception {
        GarsatixApplication app = GarsatixApplication.getInstance();
        // The news comes from the same request class the app uses. With the last-seen time set to
        // the date of item 2, the test expects exactly two newer news for the badge to count.
        List<GarsatixNews> news = new NewsRequest(0, false).loadDataFromNetwork().news;
        app.setLastNewsTimestamp(app, news.get(2).date);

        ActivityController<FirstLevelActivity> controller = Robolectric.buildActivity(FirstLevelActivity.class).setup();
        FirstLevelActivity activity = controller.get();
        host.waitUntil("the news counted", Duration.ofSeconds(10), () -> app.getNewsBadge() == 2);
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        // Every ImageButton child of the toolbar, which includes its navigation button, is clicked
        // so that the drawer holding the badge opens.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertEquals(View.VISIBLE, activity.findViewById(R.id.badge).getVisibility());
        assertEquals("2", ((TextView) activity.findViewById(R.id.badge_value)).getText().toString());
        controller.pause().stop().destroy();
    }
}
