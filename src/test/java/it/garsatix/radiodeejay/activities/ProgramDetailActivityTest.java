/*
 * The tests drive ProgramDetailActivity opened either from a schedule program or from push extras
 * that give a program id and an ISO date. They wait for its day pager and compare the current page
 * key with the days that lastEpisode works out from the clock. In two of the tests the instance
 * registers on the Otto bus, so onPlayInfo keeps the last PlayInfo posted and play taps can be
 * checked by type and URL. The calendar round trip builds ProgramCalendarActivity from the intent
 * the detail started for a result, then returns that activity's result with receiveResult.
 * Favourites and sharing go through Screens.choose and are checked in the ORM helper.
 */
package it.garsatix.radiodeejay.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.squareup.otto.Subscribe;

import it.garsatix.radiodeejay.GarsatixApplication;
import it.garsatix.radiodeejay.R;
import it.garsatix.radiodeejay.bus.GarsatixBusProvider;
import it.garsatix.radiodeejay.fragments.ProgramDetailFragment;
import it.garsatix.radiodeejay.fragments.calendar.ProgramCalendarFragment;
import it.garsatix.radiodeejay.fragments.calendar.ProgramCalendarMonthFragment;
import it.garsatix.radiodeejay.fragments.preferiti.Screens;
import it.garsatix.radiodeejay.host.AppHost;
import it.garsatix.radiodeejay.host.AppTestRunner;
import it.garsatix.radiodeejay.models.dialog.OptionItemType;
import it.garsatix.radiodeejay.models.garsatix.GarsatixOnDemand;
import it.garsatix.radiodeejay.models.garsatix.GarsatixPalinsestoProgram;
import it.garsatix.radiodeejay.models.player.PlayInfo;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * D3 and D4: a program's detail by day, opened from the schedule, and its day pages that play the
 * episode or a podcast and list the songs aired.
 */
@RunWith(AppTestRunner.class)
public class ProgramDetailActivityTest {

    /**
     * Writes a day as eight digits, year then month then day, the same form the pager keys and the
     * audio file names use.
     */
    private static final DateTimeFormatter KEY = DateTimeFormatter.ofPattern("yyyyMMdd");
    private static final Duration WAIT = Duration.ofSeconds(60);

    @Rule
    public final AppHost host = new AppHost();

    /** "Pomeriggio Live": weekdays 13:00-17:00, with a full episode and one podcast a day */
    private static final String POMERIGGIO = "104";

    /**
     * Null until the first PlayInfo arrives; JUnit creates a new instance for each test, so no
     * earlier test's value carries over.
     */
    private PlayInfo played;

    /**
     * Otto delivers every PlayInfo posted while this instance is registered, and the latest one
     * overwrites the previous.
     */
    @Subscribe
    public void onPlayInfo(PlayInfo info) {
        played = info;
    }

    @Test
    public void showsTheProgramByDayWithCalendarAndInfo() throws Exception {
        GarsatixPalinsestoProgram program = scheduled(POMERIGGIO);
        Activity activity = open(program);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.details_pager);
        assertEquals("POMERIGGIO LIVE", text(activity, R.id.programma_title));
        assertTrue(text(activity, R.id.programma_speaker).contains("Luca Ferri"));
        // no episode today yet or none at all: the latest day with one is shown
        LocalDate last = lastEpisode(LocalDate.now());
        assertEquals(last.format(KEY), day(pager));
        assertEquals(dayLabel(last), text(activity, R.id.calendarDay));

        // previous day (loading the month before when needed), then next day
        activity.findViewById(R.id.prev_day_btn).performClick();
        // The day before the one shown, skipping weekends; it may fall in the previous month,
        // which the activity then has to load.
        LocalDate before = lastEpisode(last.minusDays(1));
        host.waitUntil("the previous day", WAIT, () -> before.format(KEY).equals(day(pager)));
        assertEquals(dayLabel(before), text(activity, R.id.calendarDay));
        activity.findViewById(R.id.next_day_btn).performClick();
        host.waitUntil("the next day", WAIT, () -> last.format(KEY).equals(day(pager)));

        // the calendar returns the chosen day with result 1 for request 1983
        activity.findViewById(R.id.calendarIcon).performClick();
        ShadowActivity.IntentForResult forResult = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ProgramCalendarActivity.class.getName(), forResult.intent.getComponent().getClassName());
        // Only the low 16 bits are compared, because a request started from a support fragment
        // carries the fragment's index above them.
        assertEquals(1983, forResult.requestCode & 0xffff);
        assertEquals(POMERIGGIO, ((GarsatixOnDemand) forResult.intent.getSerializableExtra("garsatix_on_demand")).id);
        ActivityController<ProgramCalendarActivity> calendar = Robolectric.buildActivity(ProgramCalendarActivity.class, forResult.intent).setup();
        // The calendar opens on the month of the date passed as garsatix_date, and its grid is
        // looked up among the month pages.
        GridView grid = monthGrid(calendar.get(), (Date) forResult.intent.getSerializableExtra("garsatix_date"));
        host.waitUntil("the days with episodes", WAIT, () -> firstPinned(grid) >= 0);
        int cell = firstPinned(grid);
        // The position returned by firstPinned is used here both as the child index and as the
        // item position.
        grid.performItemClick(grid.getChildAt(cell), cell, 0);
        assertEquals(1, shadowOf(calendar.get()).getResultCode());
        Intent result = shadowOf(calendar.get()).getResultIntent();
        String chosen = result.getStringExtra("key_date");
        // The chosen key ends in two day digits, and parseInt drops a leading zero: "07" becomes
        // "7", which matches the cell's number.
        assertEquals(((TextView) grid.getChildAt(cell).findViewById(R.id.day_num_tv)).getText().toString(),
                String.valueOf(Integer.parseInt(chosen.substring(6))));
        // Hands the calendar's result code 1 and its intent back to the detail, which should move
        // the pager to the chosen key.
        shadowOf(activity).receiveResult(forResult.intent, 1, result);
        host.waitUntil("the chosen day", WAIT, () -> chosen.equals(day(pager)));

        // info shows the program's description
        activity.findViewById(R.id.iv_option_info).performClick();
        Intent info = shadowOf(activity).getNextStartedActivity();
        ActivityController<ProgramInfoActivity> infoController = Robolectric.buildActivity(ProgramInfoActivity.class, info).setup();
        assertEquals(program.description, text(infoController.get(), R.id.programma_info));

        // favourite, then share the program
        Screens.choose(host, activity.findViewById(R.id.iv_option_programma), OptionItemType.ADD_TO_FAV_PROGRAM);
        assertNotNull(GarsatixApplication.getOrmHelper().getFavProgramById(POMERIGGIO));
        PopupMenu menu = Screens.choose(host, activity.findViewById(R.id.iv_option_programma), OptionItemType.SHARE_SMS);
        // When the menu is opened a second time it offers removal, which shows that the add above
        // took effect.
        assertNotNull(menu.getMenu().findItem(OptionItemType.typeId(OptionItemType.REM_FROM_FAV_PROGRAM)));
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(program.title));
    }

    @Test
    public void aDayPagePlaysTheEpisodeOrAPodcastAndListsTheSongsAired() throws Exception {
        // The test registers before the activity opens, so no play event is missed; it unregisters
        // at the end.
        GarsatixBusProvider.getBus().register(this);
        Activity activity = open(scheduled(POMERIGGIO));
        ViewPager pager = (ViewPager) activity.findViewById(R.id.details_pager);
        String day = day(pager);
        View page = page(pager).getView();
        // More than one child is required, so child 1 exists for the song tap below.
        host.waitUntil("the songs aired", WAIT, () -> ((ViewGroup) page.findViewById(R.id.playlistContainer)).getChildCount() > 1);

        page.findViewById(R.id.play_btn).performClick();
        // A full-episode play posts type RELOADED, with a file name built from the program id and
        // the day key.
        host.waitUntil("the episode playing", WAIT, () -> played != null && played.type == PlayInfo.PlayInfoType.RELOADED);
        assertTrue(played.urls[0].endsWith("/audio/reloaded/r104-" + day + ".mp3"));
        page.findViewById(R.id.singlePodcastContainer).performClick();
        // The first podcast of the day ends in "-1", and its type switches the captured event to
        // PODCAST.
        host.waitUntil("the podcast playing", WAIT, () -> played.type == PlayInfo.PlayInfoType.PODCAST);
        assertTrue(played.urls[0].endsWith("/audio/podcast/p104-" + day + "-1.mp3"));

        // a song opens its detail
        ViewGroup songs = (ViewGroup) page.findViewById(R.id.playlistContainer);
        String title = ((TextView) songs.getChildAt(1).findViewById(R.id.song_title)).getText().toString();
        songs.getChildAt(1).performClick();
        Intent song = shadowOf(activity).getNextStartedActivity();
        assertEquals(SongDetailActivity.class.getName(), song.getComponent().getClassName());
        // The song detail's title is compared with the row's text ignoring case.
        assertTrue(title.equalsIgnoreCase(((it.garsatix.radiodeejay.models.garsatix.SongDetail) song.getSerializableExtra("key_song_detail")).title));

        // the episode and the podcast go to listen later
        Screens.choose(host, page.findViewById(R.id.iv_option_reloaded), OptionItemType.ADD_TO_FAV_RELOADED);
        // Favourite ids match the audio file names: r104-<day> for the episode and p104-<day>-1
        // for the podcast.
        assertNotNull(GarsatixApplication.getOrmHelper().getFavAudioReloadedById("r104-" + day));
        Screens.choose(host, page.findViewById(R.id.iv_option_podcast), OptionItemType.ADD_TO_FAV_GENERIC);
        assertNotNull(GarsatixApplication.getOrmHelper().getFavAudioById("p104-" + day + "-1"));
        // COPY_LINK is picked here only to open the menu again and read its items.
        PopupMenu menu = Screens.choose(host, page.findViewById(R.id.iv_option_reloaded), OptionItemType.COPY_LINK);
        assertNotNull(menu.getMenu().findItem(OptionItemType.typeId(OptionItemType.REM_FROM_FAV_RELOADED)));
        GarsatixBusProvider.getBus().unregister(this);
    }

    @Test
    public void aPushOpensTheDayItNamesItsMonthGrowsBackAndAProgramWithoutReplaysShowsItsScheduleHeader() throws Exception {
        // a push names the program by id and the day as yyyy-MM-dd, and finds the schedule still
        // loading as after a cold start. The day is the first of its month with an episode.
        scheduled(POMERIGGIO);
        // Clearing the loaded schedule through reflection, then starting a new load, makes the
        // push arrive while the schedule is still loading.
        java.lang.reflect.Field loaded = GarsatixApplication.class.getDeclaredField("mGarsatixPalinsestoResponse");
        loaded.setAccessible(true);
        loaded.set(GarsatixApplication.getInstance(), null);
        GarsatixApplication.getInstance().loadPalinsestoRequest(true);
        // Takes the first of the month of the latest episode and moves forward past weekend days.
        // For example, a month starting on a Saturday yields Monday the 3rd. Because the latest
        // episode is itself a weekday of that month, this day is never after it.
        LocalDate first = lastEpisode(LocalDate.now()).withDayOfMonth(1);
        while (first.getDayOfWeek() == DayOfWeek.SATURDAY || first.getDayOfWeek() == DayOfWeek.SUNDAY) {
            first = first.plusDays(1);
        }
        String day = first.format(KEY);
        Intent push = new Intent(RuntimeEnvironment.getApplication(), ProgramDetailActivity.class);
        push.putExtra("id", POMERIGGIO);
        // LocalDate.toString gives the yyyy-MM-dd form a push carries.
        push.putExtra("date", first.toString());
        push.putExtra("from_push", true);
        Activity activity = Robolectric.buildActivity(ProgramDetailActivity.class, push).setup().get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.details_pager);
        host.waitUntil("the day of the push", WAIT, () -> pager != null && pager.getAdapter() != null
                && day.equals(day(pager)));
        boolean shown = false;
        // Every ProgressDialog shown so far must be closed now, and at least one must have been
        // shown while the schedule loaded.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            shown |= dialog instanceof ProgressDialog;
            assertFalse("the loading dialog is gone", dialog instanceof ProgressDialog && dialog.isShowing());
        }
        assertTrue("the loading dialog was shown", shown);

        // on the first page the month before is loaded, the day stays and its songs are listed
        host.waitUntil("the month before", WAIT, () -> !day.equals(
                ((ProgramDetailFragment.ProgramDetailsAdapter) pager.getAdapter()).getCurrentItemKey(0)));
        assertEquals(day, day(pager));
        View page = page(pager).getView();
        host.waitUntil("the songs aired", WAIT, () -> ((ViewGroup) page.findViewById(R.id.playlistContainer)).getChildCount() > 1);
        activity.findViewById(R.id.prev_day_btn).performClick();
        // The previous weekday, which may fall in the month that was just loaded.
        String earlier = lastEpisode(first.minusDays(1)).format(KEY);
        host.waitUntil("the day before", WAIT, () -> earlier.equals(day(pager)));

        // "Notte Garsatix" has neither podcasts nor replays: the header comes from the schedule
        GarsatixPalinsestoProgram notte = scheduled("108");
        Activity other = Robolectric.buildActivity(ProgramDetailActivity.class, detailIntent(notte)).setup().get();
        host.waitUntil("the header", WAIT, () -> "NOTTE GARSATIX".equals(text(other, R.id.programma_title)));
        // A program without replays has no calendar and no day pager, only the header taken from
        // the schedule.
        assertEquals(View.GONE, other.findViewById(R.id.calendarContainer).getVisibility());
        assertNull(((ViewPager) other.findViewById(R.id.details_pager)).getAdapter());
    }

    @Test
    public void aPushOnADayWithoutEpisodePlaysTheDayShownAndLastMonthsEndLoadsThisMonth() throws Exception {
        // the push names last month's last Sunday, which has no episode: the pager opens on that
        // month's last day with one, and reaching it loads this month, whatever today's date
        GarsatixBusProvider.getBus().register(this);
        scheduled(POMERIGGIO);
        // The last day of the previous month, found by going one day back from the 1st of this
        // month.
        LocalDate monthEnd = LocalDate.now().withDayOfMonth(1).minusDays(1);
        LocalDate sunday = monthEnd;
        // Steps back until Sunday; at most six steps.
        while (sunday.getDayOfWeek() != DayOfWeek.SUNDAY) {
            sunday = sunday.minusDays(1);
        }
        Intent push = new Intent(RuntimeEnvironment.getApplication(), ProgramDetailActivity.class);
        push.putExtra("id", POMERIGGIO);
        push.putExtra("date", sunday.toString());
        Activity activity = Robolectric.buildActivity(ProgramDetailActivity.class, push).setup().get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.details_pager);
        // The shown day is the last weekday of last month. Its 17:00 is already past, so only
        // weekends are skipped.
        String shown = lastEpisode(monthEnd).format(KEY);
        String latest = lastEpisode(LocalDate.now()).format(KEY);
        host.waitUntil("this month's days", WAIT, () -> pager.getAdapter() != null
                && ((ProgramDetailFragment.ProgramDetailsAdapter) pager.getAdapter()).getPositionOfItemWithKey(latest) >= 0);
        assertEquals(shown, day(pager));

        // the day's page plays its episode, though the detail of the Sunday had none
        host.waitUntil("the day's page", WAIT, () -> page(pager).getView() != null);
        page(pager).getView().findViewById(R.id.play_btn).performClick();
        host.waitUntil("the episode playing", WAIT, () -> played != null && played.type == PlayInfo.PlayInfoType.RELOADED);
        assertTrue(played.urls[0].endsWith("/audio/reloaded/r104-" + shown + ".mp3"));
        GarsatixBusProvider.getBus().unregister(this);
    }

    /**
     * The day a weekday program that ends at 17:00 last aired, on or before the day given
     */
    private static LocalDate lastEpisode(LocalDate from) {
        // Steps back while the day falls on a weekend or its 17:00 end is still ahead. For
        // example, a Monday at 10:00 goes to Sunday, then Saturday, and returns Friday.
        LocalDate d = from;
        while (d.getDayOfWeek() == DayOfWeek.SATURDAY || d.getDayOfWeek() == DayOfWeek.SUNDAY
                || d.atTime(17, 0).isAfter(LocalDateTime.now())) {
            d = d.minusDays(1);
        }
        return d;
    }

    private static String dayLabel(LocalDate day) {
        // Start of day in the system zone, turned into the Date that DateUtilities formats.
        Date date = Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
        // Upper-cased to match the day label that the activity shows.
        return it.garsatix.radiodeejay.utils.DateUtilities.convertDateToString(date, "EEEE dd MMMM yyyy").toUpperCase();
    }

    private GarsatixPalinsestoProgram scheduled(String id) throws Exception {
        // Waits up to WAIT for the schedule, then searches it by id; an id that is not found fails
        // the test.
        host.waitUntil("the schedule", WAIT, () -> GarsatixApplication.getInstance().getGarsatixPalinsestoResponse() != null);
        for (GarsatixPalinsestoProgram p : GarsatixApplication.getInstance().getGarsatixPalinsestoResponse().programsList) {
            if (p.id.equals(id)) {
                return p;
            }
        }
        throw new AssertionError("no program " + id + " in the schedule");
    }

    private static Intent detailIntent(GarsatixPalinsestoProgram program) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProgramDetailActivity.class);
        intent.putExtra("palinsesto_program", program);
        // The sender value tells the activity that the program came from the schedule.
        intent.putExtra("program_Sender", ProgramDetailActivity.SENDER.PALINSESTO);
        return intent;
    }

    /**
     * Opens the program from the schedule and waits for its day pager
     */
    private Activity open(GarsatixPalinsestoProgram program) throws Exception {
        Activity activity = Robolectric.buildActivity(ProgramDetailActivity.class, detailIntent(program)).setup().get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.details_pager);
        // Also waits for the calendar to be visible, so tests can use the calendar and the day
        // buttons right away.
        host.waitUntil("the day pager", WAIT, () -> pager.getAdapter() != null && pager.getAdapter().getCount() > 0
                && activity.findViewById(R.id.calendarContainer).getVisibility() == View.VISIBLE);
        return activity;
    }

    private static String day(ViewPager pager) {
        // The key of the current page, in the same eight-digit form as KEY.
        return ((ProgramDetailFragment.ProgramDetailsAdapter) pager.getAdapter()).getCurrentItemKey(pager.getCurrentItem());
    }

    private static Fragment page(ViewPager pager) {
        // The fragment the adapter gives for the current position.
        return ((ProgramDetailFragment.ProgramDetailsAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
    }

    private static String text(Activity activity, int id) {
        View view = activity.findViewById(id);
        // Null when the activity has no view with that id.
        return view == null ? null : ((TextView) view).getText().toString();
    }

    /**
     * The grid of the month the calendar opened on
     */
    private static GridView monthGrid(ProgramCalendarActivity activity, Date start) {
        Calendar wanted = Calendar.getInstance();
        wanted.setTime(start);
        ProgramCalendarFragment calendar = (ProgramCalendarFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        for (Fragment f : calendar.getChildFragmentManager().getFragments()) {
            Calendar month = Calendar.getInstance();
            // Each month page holds its month's first date under KEY_DATE; only the month field is
            // compared with the wanted date.
            month.setTime((Date) f.getArguments().getSerializable(ProgramCalendarMonthFragment.KEY_DATE));
            if (f != null && f.getView() != null && month.get(Calendar.MONTH) == wanted.get(Calendar.MONTH)) {
                return (GridView) f.getView().findViewById(R.id.calendar_gv);
            }
        }
        throw new AssertionError("no page for the month");
    }

    private static int firstPinned(GridView grid) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (grid.getChildAt(i).findViewById(R.id.day_pin_iw).getVisibility() == View.VISIBLE) {
                // Adds the first visible position to the child index to give the adapter position;
                // -1 means no day is pinned yet.
                return grid.getFirstVisiblePosition() + i;
            }
        }
        return -1;
    }
}
