/*
 * Tests the web radio page of the radio section and how a station tap is handled. With pager page
 * 1 selected, the first test waits for four stations in the grid and two featured rows, with their
 * covers loaded, then checks descriptions, titles, and the look of the off station (index 1) and
 * the one to come (index 2). Taps on those two must leave the pager on page 1 with no stream
 * chosen, while a tap on station 0 moves to page 2, plays its stream and puts its title in the
 * tabs. The other tests check the same tap after the activity is recreated, and that a
 * RadioFragment from newInstance shows its tabs.
 */
package it.garsatix.radiodeejay.fragments.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import it.garsatix.radiodeejay.R;
import it.garsatix.radiodeejay.activities.FirstLevelActivity;
import it.garsatix.radiodeejay.host.AppHost;
import it.garsatix.radiodeejay.host.AppTestRunner;
import it.garsatix.radiodeejay.models.garsatix.GarsatixWebradio;
import it.garsatix.radiodeejay.models.player.PlayInfo;
import it.garsatix.radiodeejay.player.MediaPlayerState;
import it.garsatix.radiodeejay.player.PlayerLog;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * C1: the Web radio tab lists the featured stations and the others, each with the cover of its
 * song now; a station that is off cannot be opened, one that is on opens its page and plays.
 */
@RunWith(AppTestRunner.class)
public class WebradioFragmentTest {

    private static final Duration WAIT = Duration.ofSeconds(20);

    @Rule
    public final AppHost host = new AppHost();

    /**
     * Uses getChildAt, so the position counts laid-out cells; it works only once all four cells
     * exist, which the wait below makes sure of.
     */
    private static View songImage(GridView grid, int position) {
        return grid.getChildAt(position).findViewById(R.id.songImage);
    }

    @Test
    public void listsTheStationsAndOpensOneThatIsOn() throws Exception {
        ActivityController<FirstLevelActivity> controller = Robolectric.buildActivity(FirstLevelActivity.class).setup();
        FirstLevelActivity activity = controller.get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        // Page 1 of the radio pager holds the featured list and the station grid looked up next.
        pager.setCurrentItem(1);
        ListView featured = (ListView) activity.findViewById(R.id.webradioSpecialList);
        GridView grid = (GridView) activity.findViewById(R.id.webradioRadioGrid);
        // The list counts alone are not enough: the condition also needs the covers of grid cells
        // 0 and 3 and of the first featured row, which arrive after the rows.
        host.waitUntil("the stations and their covers", WAIT, () -> grid.getChildCount() == 4 && featured.getChildCount() == 2
                && ((ImageView) songImage(grid, 0)).getDrawable() != null && ((ImageView) songImage(grid, 3)).getDrawable() != null
                && ((ImageView) featured.getChildAt(0).findViewById(R.id.songImage)).getDrawable() != null);
        // Each featured row's first visible text is the station's description.
        assertEquals(Arrays.asList("Solo musica da ballare, giorno e notte.", "Il meglio della musica italiana."),
                Arrays.asList(AppHost.visibleTexts(featured.getChildAt(0)).get(0), AppHost.visibleTexts(featured.getChildAt(1)).get(0)));
        String[] titles = new String[4];
        for (int i = 0; i < 4; i++) {
            titles[i] = ((GarsatixWebradio) grid.getAdapter().getItem(i)).title;
        }
        assertEquals(Arrays.asList("Garsatix Relax", "Garsatix Rock", "Garsatix Natale", "Garsatix Sud"), Arrays.asList(titles));
        // INVISIBLE, not GONE: the off station's image is hidden but still takes its room in the
        // cell.
        assertEquals("an off station shows no song", View.INVISIBLE, songImage(grid, 1).getVisibility());
        assertEquals("a station to come shows its card", View.VISIBLE, songImage(grid, 2).getVisibility());
        assertNotNull(((ImageView) songImage(grid, 2)).getDrawable());

        grid.performItemClick(grid.getChildAt(1), 1, 0);
        grid.performItemClick(grid.getChildAt(2), 2, 0);
        // The condition is true at once; the checks after it expect neither tap to have changed
        // the page or started a stream.
        host.waitUntil("the taps", WAIT, () -> true);
        assertEquals(1, pager.getCurrentItem());
        // A null type means no PlayInfo was set up by either tap.
        assertNull(PlayerLog.current().type);

        grid.performItemClick(grid.getChildAt(0), 0, 0);
        // Station 0 is Garsatix Relax, whose stream name is checked below.
        host.waitUntil("the station's page", WAIT, () -> pager.getCurrentItem() == 2
                && PlayerLog.current().mediaPlayerState == MediaPlayerState.PLAY);
        PlayInfo playing = PlayerLog.current();
        assertEquals(PlayInfo.PlayInfoType.WEBRADIO, playing.type);
        assertTrue(playing.urls[0].endsWith("/media/live/wr-garsatix-relax.m3u8"));
        assertTrue(AppHost.visibleTexts(activity.findViewById(R.id.tabs)).contains("Garsatix Relax"));
        controller.pause().stop().destroy();
    }

    /**
     * After a rotation the radio section's pages are its own: a station tapped reaches the detail
     * page shown
     */
    @Test
    public void afterARotationAStationOpensOnTheDetailPageShown() throws Exception {
        ActivityController<FirstLevelActivity> controller = Robolectric.buildActivity(FirstLevelActivity.class).setup();
        // recreate rebuilds the activity as a rotation would, so the radio section and its pages
        // come back from saved state before the tap.
        controller.recreate();
        FirstLevelActivity activity = controller.get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        pager.setCurrentItem(1);
        GridView grid = (GridView) activity.findViewById(R.id.webradioRadioGrid);
        host.waitUntil("the stations", WAIT, () -> grid.getChildCount() == 4);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        host.waitUntil("the station's page", WAIT, () -> pager.getCurrentItem() == 2);
        WebradioDetailFragment detail = null;
        // After recreation the child manager may list a detail fragment that is no longer added;
        // the isAdded check picks only the one attached, and the last match wins.
        for (Fragment tab : activity.getSupportFragmentManager().findFragmentById(R.id.content_frame).getChildFragmentManager().getFragments()) {
            if (tab instanceof WebradioDetailFragment && tab.isAdded()) {
                detail = (WebradioDetailFragment) tab;
            }
        }
        // The tapped station must reach the shown page through its arguments under WEBRADIO_KEY.
        assertEquals("Garsatix Relax", ((GarsatixWebradio) detail.getArguments().getSerializable(WebradioDetailFragment.WEBRADIO_KEY)).title);
        controller.pause().stop().destroy();
    }

    /**
     * The radio section made by its own factory, with no arguments, opens its tabs
     */
    @Test
    public void theRadioSectionFromItsFactoryOpens() throws Exception {
        ActivityController<FirstLevelActivity> controller = Robolectric.buildActivity(FirstLevelActivity.class).setup();
        FragmentManager fragments = controller.get().getSupportFragmentManager();
        // newInstance takes no arguments; executePendingTransactions runs the replace at once, so
        // the tabs view exists when checked.
        fragments.beginTransaction().replace(R.id.content_frame, RadioFragment.newInstance()).commit();
        fragments.executePendingTransactions();
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.tabs).getVisibility());
        controller.pause().stop().destroy();
    }
}
