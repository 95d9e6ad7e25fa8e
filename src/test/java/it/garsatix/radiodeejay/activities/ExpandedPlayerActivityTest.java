/*
 * Plays items through PlayerController and checks the result both in ExpandedPlayerActivity's
 * views and in PlayerLog.current(), which exposes the URL index, duration, position and
 * MediaPlayerState. The first test starts a three-episode listen-later PlayInfo from the home
 * screen and opens the full player through the mini player's maximize button. It then steps next
 * and previous, seeks with a tap, toggles play and pause, lets the episode run out and restarts
 * it. The second test plays the live stream from the home list and checks the song title shown,
 * its detail link and the play button after a stop and a play made elsewhere. Every check of
 * asynchronous state goes through host.waitUntil with the WAIT limit.
 */
package it.garsatix.radiodeejay.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import it.garsatix.radiodeejay.R;
import it.garsatix.radiodeejay.host.AppHost;
import it.garsatix.radiodeejay.host.AppTestRunner;
import it.garsatix.radiodeejay.models.adv.LayoutType;
import it.garsatix.radiodeejay.models.earone.EarOneNowResponse;
import it.garsatix.radiodeejay.models.garsatix.FavAudio;
import it.garsatix.radiodeejay.models.garsatix.FavAudiosResponse;
import it.garsatix.radiodeejay.models.garsatix.SongDetail;
import it.garsatix.radiodeejay.models.garsatix.responses.GarsatixProgramDetailResponse;
import it.garsatix.radiodeejay.models.player.PlayInfo;
import it.garsatix.radiodeejay.models.player.PlayerWebTrekk;
import it.garsatix.radiodeejay.player.MediaPlayerState;
import it.garsatix.radiodeejay.player.PlayerController;
import it.garsatix.radiodeejay.player.PlayerLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * B3: the full player, opened from the mini player, shows the item and controls it.
 */
@RunWith(AppTestRunner.class)
public class ExpandedPlayerActivityTest {

    /**
     * Limit for every waitUntil in this class, because player and network steps complete
     * asynchronously.
     */
    private static final Duration WAIT = Duration.ofSeconds(20);

    @Rule
    public final AppHost host = new AppHost();

    /**
     * Text of the TextView with the given id. It throws ClassCastException if the id belongs to
     * another kind of view, and NullPointerException if findViewById finds nothing.
     */
    private static String text(ExpandedPlayerActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Three listen-later episodes, played as the listen-later list plays them
     */
    private static PlayInfo listenLater() {
        // Episodes are numbered 0 to 2. For example, i=1 gives title Programma 1, date 02/12/2026,
        // id p1 and a URL ending in /media/audio/puntata-1.mp3. The same URL goes into both URL
        // arguments of FavAudio and into urls[i], so list position and URL index match.
        List<FavAudio> audios = new ArrayList<>();
        String[] urls = new String[3];
        for (int i = 0; i < 3; i++) {
            GarsatixProgramDetailResponse program = new GarsatixProgramDetailResponse();
            program.title = "Programma " + i;
            // Putting 0 before i+1 gives two-digit days only while i stays below 9.
            program.date = "0" + (i + 1) + "/12/2026";
            urls[i] = System.getProperty("garsatix.server") + "/media/audio/puntata-" + i + ".mp3";
            audios.add(new FavAudio("p" + i, program.title, "Puntata " + i, urls[i], urls[i], new Date(), program, LayoutType.REAL_AUDIO_PODCAST));
        }
        // The episode list becomes info.data, while urls carries the playable addresses by the
        // same index.
        FavAudiosResponse response = new FavAudiosResponse();
        response.setFavouriteAudios(audios);
        PlayInfo info = new PlayInfo();
        // Type, section and tracking fields tag the playback; the tracking id names the first
        // episode, p0.
        info.type = PlayInfo.PlayInfoType.ASCOLTA_DOPO;
        info.section = "sezione=musica_preferiti";
        info.data = response;
        info.urls = urls;
        info.playerWebTrekk = new PlayerWebTrekk();
        info.playerWebTrekk.section = "preferiti";
        info.playerWebTrekk.subSection = "ascolta_dopo";
        info.playerWebTrekk.audio = "podcast";
        info.playerWebTrekk.id = "p0";
        return info;
    }

    @Test
    public void playsPausesSeeksAndMovesAmongListenLaterItems() throws Exception {
        ActivityController<FirstLevelActivity> home = Robolectric.buildActivity(FirstLevelActivity.class).setup();
        // The stream starts before the mini player exists, so the wait covers the time it takes to
        // appear on the home screen.
        PlayerController.playNewStream(home.get(), listenLater());
        host.waitUntil("the mini player", WAIT, () -> home.get().findViewById(R.id.minip_maximize_btn) != null);
        home.get().findViewById(R.id.minip_maximize_btn).performClick();
        home.pause().stop();
        // The maximize click only records an intent, and that intent then builds the full player.
        ActivityController<ExpandedPlayerActivity> expanded = Robolectric.buildActivity(ExpandedPlayerActivity.class,
                shadowOf(home.get()).getNextStartedActivity()).setup();
        ExpandedPlayerActivity activity = expanded.get();
        // At index 0 the previous button is disabled and next is enabled. The subtitle joins the
        // program title and its date with a space.
        host.waitUntil("the first episode", WAIT, () -> text(activity, R.id.player_title).equals("Puntata 0"));
        assertEquals("Programma 0 01/12/2026", text(activity, R.id.player_subtitle));
        assertFalse(activity.findViewById(R.id.prev).isEnabled());
        assertTrue(activity.findViewById(R.id.next).isEnabled());

        activity.findViewById(R.id.next).performClick();
        host.waitUntil("the second episode", WAIT, () -> text(activity, R.id.player_title).equals("Puntata 1"));
        // urlIndex 1 confirms that the player itself moved to the second URL, not only the title
        // shown.
        assertEquals(1, PlayerLog.current().urlIndex);
        assertTrue(activity.findViewById(R.id.prev).isEnabled());
        activity.findViewById(R.id.prev).performClick();
        host.waitUntil("the first episode again", WAIT, () -> text(activity, R.id.player_title).equals("Puntata 0"));
        activity.findViewById(R.id.next).performClick();
        // Seeking needs a known length, so the test waits until the second episode is prepared
        // with durationMillis above zero.
        host.waitUntil("the second episode prepared", WAIT, () -> PlayerLog.current().urlIndex == 1 && PlayerLog.current().durationMillis > 0);

        // a tap half way along the bar seeks to half the episode
        SeekBar bar = (SeekBar) activity.findViewById(R.id.player_seekbar);
        // x is the middle of the track between the paddings. For example, with paddings of 10 and
        // a width of 220 it is 10 + 200 / 2 = 110.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) / 2f;
        // A down and an up at the same point make a tap, which moves the SeekBar's progress to
        // that point.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        // The 30000 to 33000 ms window accepts half the episode plus a little playing time. This
        // holds for an episode of about a minute, which the later 31-second advance to its end
        // also assumes.
        host.waitUntil("the seek", WAIT, () -> PlayerLog.current().currentMillis >= 30000);
        assertTrue(PlayerLog.current().currentMillis < 33000);
        // Elapsed time is shown as mm:ss, so any value from 30 to 39 seconds starts with 00:3.
        host.waitUntil("the time shown", WAIT, () -> text(activity, R.id.player_time_elapsed).startsWith("00:3"));

        // The same button toggles: a click while playing pauses, and the next click resumes.
        activity.findViewById(R.id.play_btn).performClick();
        host.waitUntil("the pause", WAIT, () -> PlayerLog.current().mediaPlayerState == MediaPlayerState.PAUSE);
        activity.findViewById(R.id.play_btn).performClick();
        host.waitUntil("the play", WAIT, () -> PlayerLog.current().mediaPlayerState == MediaPlayerState.PLAY);

        // at its end the episode stops; play starts it again from the beginning
        PlayerLog.advance(Duration.ofSeconds(31));
        host.waitUntil("the end", WAIT, () -> PlayerLog.current().mediaPlayerState == MediaPlayerState.STOP);
        activity.findViewById(R.id.play_btn).performClick();
        host.waitUntil("the restart", WAIT, () -> PlayerLog.current().mediaPlayerState == MediaPlayerState.PLAY);
        // The restart stays on the second URL and begins within the first second.
        assertTrue(PlayerLog.current().currentMillis < 1000);
        assertEquals(1, PlayerLog.current().urlIndex);

        // back on the home screen the mini player shows the episode now playing
        expanded.pause().stop().destroy();
        // Restarting and resuming the stopped home screen brings the mini player back, with the
        // item still at index 1.
        home.restart().resume();
        host.waitUntil("the mini player's episode", WAIT,
                () -> ((TextView) home.get().findViewById(R.id.minip_double_line_title_tv)).getText().toString().equals("Puntata 1"));
        home.pause().stop().destroy();
    }

    @Test
    public void showsTheLiveSongForItsTenSecondsAndPausesAfterAStopAndAPlayFromElsewhere() throws Exception {
        ActivityController<FirstLevelActivity> home = Robolectric.buildActivity(FirstLevelActivity.class).setup();
        ListView list = (ListView) home.get().findViewById(R.id.recent_song_list);
        // Once loaded, the recent-song list holds an EarOneNowResponse at position 2, whose title
        // is the song on air. Row 0's play button starts the live stream.
        host.waitUntil("the song now", WAIT, () -> list.getAdapter().getCount() > 2 && list.getAdapter().getItem(2) instanceof EarOneNowResponse);
        String song = ((EarOneNowResponse) list.getAdapter().getItem(2)).result.title;
        list.getAdapter().getView(0, null, list).findViewById(R.id.play_btn).performClick();
        host.waitUntil("the live stream", WAIT, () -> PlayerLog.current().mediaPlayerState == MediaPlayerState.PLAY);
        home.pause().stop();
        // Built with no intent, the full player shows whatever is already playing.
        ActivityController<ExpandedPlayerActivity> expanded = Robolectric.buildActivity(ExpandedPlayerActivity.class).setup();
        ExpandedPlayerActivity activity = expanded.get();
        host.waitUntil("the song on air", WAIT, () -> text(activity, R.id.player_title).equals(song));

        // the player's infos of the next seconds leave the song shown, and the text opens it
        PlayerLog.advance(Duration.ofSeconds(3));
        // Read right after the advance, without waiting, so any title change from those updates
        // would fail here.
        assertEquals(song, text(activity, R.id.player_title));
        // The click records an intent whose key_song_detail extra is a SongDetail carrying the
        // same title.
        activity.findViewById(R.id.text).performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(song, ((SongDetail) detail.getSerializableExtra("key_song_detail")).title);

        // stopped, then played again from elsewhere: the tap pauses
        PlayerController.stop(activity);
        // Stop and play come through PlayerController rather than the full player's own button, so
        // the button has to follow the state change for its next tap to pause.
        host.waitUntil("the stop", WAIT, () -> PlayerLog.current().mediaPlayerState == MediaPlayerState.STOP);
        PlayerController.play(activity);
        host.waitUntil("the play", WAIT, () -> PlayerLog.current().mediaPlayerState == MediaPlayerState.PLAY);
        activity.findViewById(R.id.play_btn).performClick();
        host.waitUntil("the pause", WAIT, () -> PlayerLog.current().mediaPlayerState == MediaPlayerState.PAUSE);
        expanded.pause().stop().destroy();
        // home was already paused and stopped, so destroy alone ends it.
        home.destroy();
    }
}
