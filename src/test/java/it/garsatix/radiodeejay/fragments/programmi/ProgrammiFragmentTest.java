/*
 * Tests the three tabs of the PROGRAMMI section, each opened by openTab through FirstLevelActivity
 * with the page's ordinal. The schedule test checks that the list matches the application's
 * schedule response and is scrolled to the program on air. It then opens that program's detail and
 * walks its option menu through favourites, reminders and sharing. The replay test checks that a
 * replay's detail intent carries the schedule's URL for the same id and that the detail shows its
 * calendar. The podcast test registers this instance on the Otto bus to catch the PlayInfo posted
 * when a top podcast is tapped, then checks favourites and sharing, including for a podcast with
 * no program.
 */
package it.garsatix.radiodeejay.fragments.programmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.squareup.otto.Subscribe;

import it.garsatix.radiodeejay.GarsatixApplication;
import it.garsatix.radiodeejay.R;
import it.garsatix.radiodeejay.activities.FirstLevelActivity;
import it.garsatix.radiodeejay.activities.ProgramDetailActivity;
import it.garsatix.radiodeejay.bus.GarsatixBusProvider;
import it.garsatix.radiodeejay.fragments.preferiti.Screens;
import it.garsatix.radiodeejay.host.AppHost;
import it.garsatix.radiodeejay.host.AppTestRunner;
import it.garsatix.radiodeejay.models.dialog.OptionItemType;
import it.garsatix.radiodeejay.models.garsatix.Garsatix50PodcastItem;
import it.garsatix.radiodeejay.models.garsatix.GarsatixOnDemand;
import it.garsatix.radiodeejay.models.garsatix.GarsatixPalinsestoProgram;
import it.garsatix.radiodeejay.models.garsatix.responses.GarsatixPalinsestoResponse;
import it.garsatix.radiodeejay.models.player.PlayInfo;
import it.garsatix.radiodeejay.utils.ProgramsAlertUtils;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * D1, D2 and D5: the three tabs of Programmi (schedule, replays, top 50 podcasts), each from the
 * drawer's section with its page.
 */
@RunWith(AppTestRunner.class)
public class ProgrammiFragmentTest {

    /**
     * Every wait in this class allows 60 seconds, the same as Screens.WAIT.
     */
    private static final Duration WAIT = Duration.ofSeconds(60);

    @Rule
    public final AppHost host = new AppHost();

    /**
     * Written by onPlayInfo; stays null until a PlayInfo is posted while this instance is
     * registered on the bus.
     */
    private PlayInfo played;

    /**
     * Otto delivers PlayInfo posts here only between the register and unregister calls in
     * aTopPodcastPlaysAndGoesToListenLater.
     */
    @Subscribe
    public void onPlayInfo(PlayInfo info) {
        played = info;
    }

    @Test
    public void theScheduleOpensAtTheProgramOnAirAndItsMenuKeepsFavouritesAndReminders() throws Exception {
        Activity activity = openTab(ProgrammiFragment.SelectedPage.PALINSESTO);
        // list unwraps the sticky-header view, so getCount counts the rows of the inner ListView.
        host.waitUntil("the schedule", WAIT, () -> list(activity, R.id.list) != null && list(activity, R.id.list).getCount() > 0);
        StickyListHeadersListView sticky = (StickyListHeadersListView) activity.findViewById(R.id.list);
        ListView list = sticky.getWrappedList();
        GarsatixPalinsestoResponse schedule = GarsatixApplication.getInstance().getGarsatixPalinsestoResponse();
        // The wrapped list must hold exactly one row per program in the schedule response.
        assertEquals(schedule.programsList.size(), list.getCount());

        // scrolled to the program on air, which is marked
        int onAir = schedule.indexOnAir;
        // indexOnAir must fall in the visible window. Its child is found by subtracting the first
        // visible position: with rows 10 to 16 shown and 12 on air, the child is at index 2.
        assertTrue(list.getFirstVisiblePosition() <= onAir && onAir <= list.getLastVisiblePosition());
        View row = list.getChildAt(onAir - list.getFirstVisiblePosition());
        assertEquals(View.VISIBLE, row.findViewById(R.id.iv_on_air).getVisibility());
        // The row on air shows the marker and hides its date view.
        assertEquals(View.GONE, row.findViewById(R.id.data_programma).getVisibility());
        GarsatixPalinsestoProgram program = schedule.programsList.get(onAir);
        assertEquals(program.title.toUpperCase(), ((TextView) row.findViewById(R.id.nome_programma)).getText().toString());

        // tapping opens its detail
        list.performItemClick(row, onAir, 0);
        // Robolectric only records the started activity, which is taken here to check its extras.
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProgramDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(program.id, ((GarsatixPalinsestoProgram) detail.getSerializableExtra("palinsesto_program")).id);
        assertEquals(ProgramDetailActivity.SENDER.PALINSESTO, detail.getSerializableExtra("program_Sender"));

        // ⋮: favourite, start reminder on and off, share
        View options = row.findViewById(R.id.iv_options);
        // Each choose clicks the same ⋮ view, waits for a new popup, asserts the item is offered
        // and fires it by id. The entries depend on the current state, so the order matters: each
        // removal is only offered after its addition.
        Screens.choose(host, options, OptionItemType.ADD_TO_FAV_GENERIC);
        assertNotNull(GarsatixApplication.getOrmHelper().getFavProgramById(program.id));
        PopupMenu menu = Screens.choose(host, options, OptionItemType.ADD_TO_PROGRAM_NOTIF);
        // The menu opened for the reminder must also offer removing the favourite added just
        // before.
        assertNotNull(menu.getMenu().findItem(OptionItemType.typeId(OptionItemType.REM_FROM_FAV_GENERIC)));
        assertTrue(ProgramsAlertUtils.thereIsNotificationSetForProgramId(activity, program.id));
        Screens.choose(host, options, OptionItemType.REM_FROM_PROGRAM_NOTIF);
        assertFalse(ProgramsAlertUtils.thereIsNotificationSetForProgramId(activity, program.id));
        Screens.choose(host, options, OptionItemType.REM_FROM_FAV_GENERIC);
        assertNull(GarsatixApplication.getOrmHelper().getFavProgramById(program.id));
        Screens.choose(host, options, OptionItemType.SHARE_SMS);
        // Sharing starts a chooser; the real share intent is its EXTRA_INTENT, whose text must
        // contain the program's URL.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(program.url));
    }

    @Test
    public void aReplayOpensItsDetailWithThePageOfTheSchedule() throws Exception {
        Activity activity = openTab(ProgrammiFragment.SelectedPage.ASCOLTADOPO);
        host.waitUntil("the replays", WAIT, () -> list(activity, R.id.programmi_riascolta_list) != null
                && list(activity, R.id.programmi_riascolta_list).getCount() > 0);
        ListView list = list(activity, R.id.programmi_riascolta_list);
        // row 0 is the masthead advert
        GarsatixOnDemand program = (GarsatixOnDemand) list.getAdapter().getItem(1);
        // The first replay after the advert row is expected to be Sveglia Garsatix.
        assertEquals("Sveglia Garsatix", program.title);

        // Position 1 skips the advert row; 1 is passed as the item id.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(program.id, ((GarsatixOnDemand) detail.getSerializableExtra("garsatix_on_demand")).id);
        // The detail must receive the URL the schedule lists for the same id; scheduledUrl first
        // waits for the schedule response, which this tab may not have loaded yet.
        assertEquals(scheduledUrl(program.id), detail.getStringExtra("garsatix_program_url"));
        assertEquals(ProgramDetailActivity.SENDER.RIASCOLTA, detail.getSerializableExtra("program_Sender"));
        // The recorded intent is used to build the detail by hand; the wait needs both the
        // upper-cased title and the calendar container to show.
        Activity shown = Robolectric.buildActivity(ProgramDetailActivity.class, detail).setup().get();
        host.waitUntil("the replay's detail", WAIT, () -> "SVEGLIA GARSATIX".equals(
                ((TextView) shown.findViewById(R.id.programma_title)).getText().toString())
                && shown.findViewById(R.id.calendarContainer).getVisibility() == View.VISIBLE);

        // Favourites are added from the replay's row in the list, not from the detail.
        Screens.choose(host, list.getChildAt(1).findViewById(R.id.iv_options), OptionItemType.ADD_TO_FAV_GENERIC);
        assertNotNull(GarsatixApplication.getOrmHelper().getFavProgramById(program.id));
    }

    @Test
    public void aTopPodcastPlaysAndGoesToListenLater() throws Exception {
        // Registered before the tab opens, so the PlayInfo posted on the tap reaches onPlayInfo.
        GarsatixBusProvider.getBus().register(this);
        Activity activity = openTab(ProgrammiFragment.SelectedPage.FIFTYPODCAST);
        host.waitUntil("the top podcasts", WAIT, () -> list(activity, R.id.fifty_song_list) != null
                && list(activity, R.id.fifty_song_list).getCount() > 0);
        ListView list = list(activity, R.id.fifty_song_list);
        Garsatix50PodcastItem first = (Garsatix50PodcastItem) list.getAdapter().getItem(0);

        list.performItemClick(list.getChildAt(0), 0, 0);
        // Only a PlayInfo of type PODCAST ends the wait; its first URL must be the podcast's audio
        // file.
        host.waitUntil("the podcast playing", WAIT, () -> played != null && played.type == PlayInfo.PlayInfoType.PODCAST);
        assertEquals(first.audio.file, played.urls[0]);

        View options = list.getChildAt(0).findViewById(R.id.iv_options);
        Screens.choose(host, options, OptionItemType.ADD_TO_FAV_GENERIC);
        // For a podcast, adding to favourites stores a FavAudio under the audio's id, not a
        // FavProgram.
        assertNotNull(GarsatixApplication.getOrmHelper().getFavAudioById(first.audio.id));
        Screens.choose(host, options, OptionItemType.SHARE_SMS);
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(first.audio.url));

        // a podcast whose program is missing shares too
        Garsatix50PodcastItem second = (Garsatix50PodcastItem) list.getAdapter().getItem(1);
        // The adapter's own item is changed in place before its menu is opened; sharing is still
        // expected to include the audio's URL.
        second.audio.program = null;
        Screens.choose(host, list.getChildAt(1).findViewById(R.id.iv_options), OptionItemType.SHARE_SMS);
        share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(second.audio.url));
        // Stops delivery of later PlayInfo posts to this instance.
        GarsatixBusProvider.getBus().unregister(this);
    }

    /**
     * The Programmi section opened from the drawer on the page, once its tabs are shown
     */
    private Activity openTab(ProgrammiFragment.SelectedPage page) throws Exception {
        // Uses the same extras as Screens.section, with the page given as the enum's ordinal;
        // callers look up lists only after the tabs show.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FirstLevelActivity.class);
        intent.putExtra("fragment_id", "PROGRAMMI");
        intent.putExtra("selected_page", page.ordinal());
        Activity activity = Robolectric.buildActivity(FirstLevelActivity.class, intent).setup().get();
        host.waitUntil("the tabs", WAIT, () -> activity.findViewById(R.id.tabs).getVisibility() == View.VISIBLE);
        return activity;
    }

    /**
     * Returns the wrapped ListView for a sticky-header view, and the view cast to ListView
     * otherwise; a missing view gives null, which the waits check for.
     */
    private static ListView list(Activity activity, int id) {
        View view = activity.findViewById(id);
        if (view instanceof StickyListHeadersListView) {
            return ((StickyListHeadersListView) view).getWrappedList();
        }
        return (ListView) view;
    }

    /**
     * Searches the schedule for the matching id and returns that program's URL, or null if none
     * matches.
     */
    private String scheduledUrl(String id) throws Exception {
        host.waitUntil("the schedule", WAIT, () -> GarsatixApplication.getInstance().getGarsatixPalinsestoResponse() != null);
        for (GarsatixPalinsestoProgram p : GarsatixApplication.getInstance().getGarsatixPalinsestoResponse().programsList) {
            if (p.id.equals(id)) {
                return p.url;
            }
        }
        return null;
    }
}
