/*
 * Checks that the mini player in FirstLevelActivity follows whatever audio plays, once the
 * ViewPager leaves the page that already shows that audio. The player state is read through
 * PlayerLog.current(), and the mini player's views are polled with host.waitUntil. The live stream
 * is started from the recent-song list, and a web radio from an intent extra. The web radio path
 * then goes on to ExpandedPlayerActivity, built from the intent that the maximize button started.
 */
package it.garsatix.radiodeejay.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import it.garsatix.radiodeejay.R;
import it.garsatix.radiodeejay.activities.ChitChatActivity;
import it.garsatix.radiodeejay.activities.ExpandedPlayerActivity;
import it.garsatix.radiodeejay.activities.FirstLevelActivity;
import it.garsatix.radiodeejay.host.AppHost;
import it.garsatix.radiodeejay.host.AppTestRunner;
import it.garsatix.radiodeejay.models.earone.EarOneNowResponse;
import it.garsatix.radiodeejay.models.garsatix.SongDetail;
import it.garsatix.radiodeejay.player.MediaPlayerState;
import it.garsatix.radiodeejay.player.PlayerController;
import it.garsatix.radiodeejay.player.PlayerLog;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * B2: once audio plays, the mini player shows it on the other pages, with its title, play/pause,
 * the function button and maximize to the full player.
 */
@RunWith(AppTestRunner.class)
public class MiniPlayerFragmentTest {

    /**
     * A single twenty-second ceiling for every wait in this class.
     */
    private static final Duration WAIT = Duration.ofSeconds(20);

    @Rule
    public final AppHost host = new AppHost();

    /**
     * Compares icons by the drawable resource they were created from, so a test can check
     * pause_player_small against play_player_small.
     */
    private static int icon(FirstLevelActivity activity) {
        ImageView toggle = (ImageView) activity.findViewById(R.id.minip_toggle_play_iw);
        return shadowOf(toggle.getDrawable()).getCreatedFromResId();
    }

    private static String title(FirstLevelActivity activity) {
        return ((TextView) activity.findViewById(R.id.minip_double_line_title_tv)).getText().toString();
    }

    @Test
    public void followsTheLiveStreamOnTheOtherPages() throws Exception {
        ActivityController<FirstLevelActivity> controller = Robolectric.buildActivity(FirstLevelActivity.class).setup();
        FirstLevelActivity activity = controller.get();
        ListView list = (ListView) activity.findViewById(R.id.recent_song_list);
        // Row 2 must be an EarOneNowResponse; its title is the text the mini player has to show
        // later.
        host.waitUntil("the song now", WAIT, () -> list.getAdapter().getCount() > 2 && list.getAdapter().getItem(2) instanceof EarOneNowResponse);
        String song = ((EarOneNowResponse) list.getAdapter().getItem(2)).result.title;
        // The row's view is built through the adapter and its play button clicked; the view need
        // not be attached to the list.
        list.getAdapter().getView(0, null, list).findViewById(R.id.play_btn).performClick();
        host.waitUntil("the live stream", WAIT, () -> PlayerLog.current().mediaPlayerState == MediaPlayerState.PLAY);
        // On this page the mini player's button is not in the view hierarchy at all, so the lookup
        // is null.
        assertNull("On Air already shows the live stream", activity.findViewById(R.id.minip_toggle_play_btn));

        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        // Both conditions are needed: the button appears before the song title is filled in.
        host.waitUntil("the mini player with the song now", WAIT,
                () -> activity.findViewById(R.id.minip_toggle_play_btn) != null && title(activity).equals(song));
        assertEquals(R.drawable.pause_player_small, icon(activity));

        // paused elsewhere (the full player), then played again from the mini player
        PlayerController.pause(activity);
        host.waitUntil("the pause shown", WAIT, () -> icon(activity) == R.drawable.play_player_small);
        activity.findViewById(R.id.minip_toggle_play_btn).performClick();
        host.waitUntil("the stream playing again", WAIT, () -> PlayerLog.current().mediaPlayerState == MediaPlayerState.PLAY);
        assertEquals(R.drawable.pause_player_small, icon(activity));

        // For the live stream the function button opens ChitChatActivity. getNextStartedActivity
        // consumes each intent, so the next check sees only the maximize intent.
        activity.findViewById(R.id.minip_function_btn).performClick();
        assertEquals(ChitChatActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.minip_maximize_btn).performClick();
        assertEquals(ExpandedPlayerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        controller.pause().stop().destroy();
    }

    @Test
    public void showsTheWebRadioSongAndItsMenu() throws Exception {
        // a station whose only song has no cover
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FirstLevelActivity.class)
                .putExtra("webradio_content_id", System.getProperty("garsatix.server") + "/www.station.example/webradio/wr-garsatix-sud/");
        // The webradio_content_id extra makes the activity land on page 2 and start the station.
        ActivityController<FirstLevelActivity> controller = Robolectric.buildActivity(FirstLevelActivity.class, intent).setup();
        FirstLevelActivity activity = controller.get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        host.waitUntil("the station playing on its page", WAIT,
                () -> pager.getCurrentItem() == 2 && PlayerLog.current().mediaPlayerState == MediaPlayerState.PLAY);
        // Page 2 shows the station itself, so no mini player is there.
        assertNull("the station's page already shows it", activity.findViewById(R.id.minip_toggle_play_btn));

        pager.setCurrentItem(1);
        host.waitUntil("the mini player with the station's song", WAIT,
                () -> activity.findViewById(R.id.minip_toggle_play_btn) != null && title(activity).equals("Vento del Sud"));
        // The subtitle carries the artist under the song title.
        assertEquals("Le Onde Corte", ((TextView) activity.findViewById(R.id.minip_double_line_subtitle_tv)).getText().toString());
        // For a web radio song the function button opens a popup menu instead of an activity, and
        // its last item is buy.
        activity.findViewById(R.id.minip_function_btn).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertNotNull(menu);
        assertEquals(activity.getString(R.string.lbl_buy), menu.getMenu().getItem(menu.getMenu().size() - 1).getTitle().toString());

        // B3: the full player shows the song; its text opens the song, buy looks for it in the store
        activity.findViewById(R.id.minip_maximize_btn).performClick();
        // The first activity is paused and stopped as the full player comes up, which is built
        // from the intent maximize recorded.
        controller.pause().stop();
        ActivityController<ExpandedPlayerActivity> full = Robolectric.buildActivity(ExpandedPlayerActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup();
        TextView fullTitle = (TextView) full.get().findViewById(R.id.player_title);
        host.waitUntil("the full player's song", WAIT, () -> fullTitle.getText().toString().equals("Vento del Sud"));
        // Tapping the text starts an activity whose key_song_detail extra is the SongDetail of the
        // playing song.
        full.get().findViewById(R.id.text).performClick();
        Intent song = shadowOf(full.get()).getNextStartedActivity();
        assertEquals("Vento del Sud", ((SongDetail) song.getSerializableExtra("key_song_detail")).title);
        full.get().findViewById(R.id.buy).performClick();
        // The store search intent's q parameter is the artist and the title joined by a space.
        assertEquals("Le Onde Corte Vento del Sud", shadowOf(full.get()).getNextStartedActivity().getData().getQueryParameter("q"));
        full.pause().stop().destroy();
        // The controller was already paused and stopped, so only destroy is left.
        controller.destroy();
    }
}
