/*
 * Tests that starting the main activity with a webradio_content_id extra, holding a station's page
 * address, opens that station and plays it. PlayerLog is switched to live-stream mode first, then
 * the test waits until the pager shows page index 2, the station's list holds more than five rows
 * and the player is in PLAY. It then checks the song now in the header, the just-played songs
 * after a separator row, a song's detail intent and the header menu's share, buy and copy choices.
 * Last, it moves time forward with PlayerLog.advance and tells answers apart by object identity at
 * position 1 to check the refresh pace.
 */
package it.garsatix.radiodeejay.fragments.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;

import it.garsatix.radiodeejay.R;
import it.garsatix.radiodeejay.activities.FirstLevelActivity;
import it.garsatix.radiodeejay.host.AppHost;
import it.garsatix.radiodeejay.host.AppTestRunner;
import it.garsatix.radiodeejay.models.dialog.OptionItemType;
import it.garsatix.radiodeejay.models.earone.EarOneSong;
import it.garsatix.radiodeejay.models.garsatix.SongDetail;
import it.garsatix.radiodeejay.models.player.PlayInfo;
import it.garsatix.radiodeejay.player.MediaPlayerState;
import it.garsatix.radiodeejay.player.PlayerLog;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * C2: webradio_content_id starts its station, whose page shows the song now and the songs before
 * it, asked again every 10 s; the song's menu shares, buys and copies the link.
 */
@RunWith(AppTestRunner.class)
public class WebradioDetailFragmentTest {

    private static final Duration WAIT = Duration.ofSeconds(20);
    /**
     * Titles the station's songs must come from: the header's song now must equal one of them
     * upper-cased, and each just-played row must match one exactly.
     */
    private static final List<String> RELAX = Arrays.asList("Aria di Mare", "Ritorno a Casa", "Ultima Estate");

    @Rule
    public final AppHost host = new AppHost();

    /**
     * Searches the top-level fragments for a RadioFragment, then its child fragments for a
     * WebradioDetailFragment, and returns that fragment's song list.
     */
    private static ListView detailList(FirstLevelActivity activity) {
        for (Fragment section : activity.getSupportFragmentManager().getFragments()) {
            if (section instanceof RadioFragment) {
                for (Fragment tab : section.getChildFragmentManager().getFragments()) {
                    if (tab instanceof WebradioDetailFragment) {
                        return (ListView) tab.getView().findViewById(R.id.recent_song_list);
                    }
                }
            }
        }
        // Null while either fragment is missing, which lets the wait condition check for it before
        // calling getAdapter instead of throwing.
        return null;
    }

    /**
     * Calls the popup's click listener directly with the item whose id OptionItemType.typeId
     * gives, so the menu never has to be shown; the same menu object serves all three choices
     * below.
     */
    private static void choose(PopupMenu menu, OptionItemType type) {
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(OptionItemType.typeId(type)));
    }

    @Test
    public void playsTheStationNamedAndShowsItsSongs() throws Exception {
        // a web radio stream has no duration: the player posts only its changes of state
        PlayerLog.liveStreams();
        // The address sits under the test server read from the garsatix.server system property;
        // its last path segment, wr-garsatix-relax, is also the name of the stream checked below.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FirstLevelActivity.class)
                .putExtra("webradio_content_id", System.getProperty("garsatix.server") + "/www.station.example/webradio/wr-garsatix-relax/");
        ActivityController<FirstLevelActivity> controller = Robolectric.buildActivity(FirstLevelActivity.class, intent).setup();
        FirstLevelActivity activity = controller.get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        host.waitUntil("the station's page with its songs", WAIT, () -> pager.getCurrentItem() == 2
                && detailList(activity) != null && detailList(activity).getAdapter().getCount() > 5
                && PlayerLog.current().mediaPlayerState == MediaPlayerState.PLAY);
        PlayInfo playing = PlayerLog.current();
        assertEquals(PlayInfo.PlayInfoType.WEBRADIO, playing.type);
        assertTrue(playing.urls[0].endsWith("/media/live/wr-garsatix-relax.m3u8"));

        ListView list = detailList(activity);
        ListAdapter adapter = list.getAdapter();
        // Position 0 is the header; its first visible text is the song now's title in upper case.
        View header = adapter.getView(0, null, list);
        String now = AppHost.visibleTexts(header).get(0);
        assertTrue(now, RELAX.stream().anyMatch(title -> title.toUpperCase().equals(now)));
        // the 3 songs to come, then the 5 just played
        int justPlayed = 5;
        // Item 5 is a separator carried as an EarOneSong whose title is the just-played label, so
        // the songs to come sit at 1 to 4 and the five just played at 6 to 10.
        assertEquals(activity.getString(R.string.onair_appena_suonati), ((EarOneSong) adapter.getItem(justPlayed)).title);
        for (int i = justPlayed + 1; i <= justPlayed + 5; i++) {
            assertTrue(RELAX.contains(((EarOneSong) adapter.getItem(i)).title));
        }
        // Position 6 is the first song just played; the detail intent must carry its title.
        list.performItemClick(adapter.getView(justPlayed + 1, null, list), justPlayed + 1, 0);
        Intent song = shadowOf(activity).getNextStartedActivity();
        assertEquals(((EarOneSong) adapter.getItem(justPlayed + 1)).title, ((SongDetail) song.getSerializableExtra("key_song_detail")).title);

        // the song now's menu
        header.findViewById(R.id.iv_option_programma).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        choose(menu, OptionItemType.SHARE_SMS);
        // The share choice starts a chooser; the text is inside the intent held in its
        // EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String shared = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared, shared.toUpperCase().contains(now));
        choose(menu, OptionItemType.BUY_SONG);
        Intent buy = shadowOf(activity).getNextStartedActivity();
        // The buy link's q parameter ends with the title; it is upper-cased to match the header's
        // casing.
        assertTrue(buy.getData().getQueryParameter("q").toUpperCase().endsWith(now));
        choose(menu, OptionItemType.COPY_LINK);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy link puts the radio_link string on the clipboard, not anything from the song.
        assertEquals(activity.getString(R.string.radio_link), clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // the songs are asked again every 10 s (from an answer that just came)
        Object earlier = adapter.getItem(1);
        // 10100 ms lands just past the 10 s refresh, so a new answer must replace the object at
        // position 1.
        PlayerLog.advance(Duration.ofMillis(10100));
        PlayerLog.idleUntil(host, "the songs asked again", WAIT, () -> adapter.getItem(1) != earlier);
        Object shown = adapter.getItem(1);
        // From that fresh answer, 9000 ms must bring no new one; the 1100 ms after it take the
        // total to 10100 ms, past the 10 s mark.
        PlayerLog.advance(Duration.ofMillis(9000));
        PlayerLog.idle(host, Duration.ofSeconds(2));
        assertSame("asked again before 10 s", shown, adapter.getItem(1));
        PlayerLog.advance(Duration.ofMillis(1100));
        PlayerLog.idleUntil(host, "the songs asked again", WAIT, () -> adapter.getItem(1) != shown);
        controller.pause().stop().destroy();
    }
}
