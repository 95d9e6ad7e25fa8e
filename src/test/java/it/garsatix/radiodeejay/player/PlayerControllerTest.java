/*
 * Checks PlayerController's commands through the PlayInfo objects that a PlayerLog records. Each
 * test starts playback with a PlayInfo from item(), then waits with settle() until the last
 * recorded info shows the wanted state. PlayerLog.advance moves playback time forward. The 60000
 * ms duration seen throughout comes from AppHost, which gives every media data source a 60000 ms
 * length. Commands are sent in order, and several checks depend on whether the item has been
 * prepared yet.
 */
package it.garsatix.radiodeejay.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import it.garsatix.radiodeejay.host.AppHost;
import it.garsatix.radiodeejay.host.AppTestRunner;
import it.garsatix.radiodeejay.models.player.PlayInfo;
import it.garsatix.radiodeejay.models.player.PlayInfo.PlayInfoType;
import it.garsatix.radiodeejay.models.player.PlayerWebTrekk;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the screens' players rest on: the player's states, what getInfo posts with nothing
 * played, seek in percent of the duration, next and previous within a list.
 */
@RunWith(AppTestRunner.class)
public class PlayerControllerTest {

    /**
     * Each settle() may take up to this long before failing.
     */
    private static final Duration WAIT = Duration.ofSeconds(10);

    @Rule
    public final AppHost host = new AppHost();

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds a playable item of the given type, with its urls in play order and fixed tracking
     * values that the player copies into its posts.
     */
    private static PlayInfo item(PlayInfoType type, String... urls) {
        PlayInfo info = new PlayInfo();
        info.type = type;
        info.urls = urls;
        info.section = "sezione=test";
        info.playerWebTrekk = new PlayerWebTrekk();
        info.playerWebTrekk.section = "radio";
        info.playerWebTrekk.subSection = "test";
        info.playerWebTrekk.audio = "audio";
        info.playerWebTrekk.id = "1";
        return info;
    }

    private void settle(PlayerLog log, String what, java.util.function.Predicate<PlayInfo> condition) throws Exception {
        // last() is null until anything has been recorded, hence the check before testing the
        // condition.
        host.waitUntil(what, WAIT, () -> log.last() != null && condition.test(log.last()));
    }

    @Test
    public void nothingPlayedPostsAnEmptyStoppedInfoAndCommandsDoNothing() throws Exception {
        PlayerLog log = new PlayerLog();
        // With nothing loaded, getInfo still records one info: stopped, with no type or urls.
        PlayerController.getInfo(context);
        PlayInfo idle = log.last();
        assertEquals(MediaPlayerState.STOP, idle.mediaPlayerState);
        assertNull(idle.type);
        assertNull(idle.urls);

        PlayerController.togglePlay(context);
        PlayerController.pause(context);
        PlayerController.next(context);
        PlayerController.seek(context, 50);
        // A condition that is already true makes waitUntil idle the looper for 100 ms and run
        // started services once, then return.
        host.waitUntil("the commands", Duration.ofSeconds(2), () -> true);
        // None of the four commands recorded anything, so only getInfo's post remains.
        assertEquals(1, log.infos.size());
    }

    @Test
    public void anItemPlaysPausesResumesStopsAndStartsAgain() throws Exception {
        PlayerLog log = new PlayerLog();
        PlayerController.playNewStream(context, item(PlayInfoType.RELOADED, "http://audio.example/puntata.mp3"));
        // Sent before the item is prepared. The assertion below shows the pause is kept once
        // preparation ends.
        PlayerController.pause(context);
        settle(log, "the item prepared", info -> info.durationMillis == 60000);
        assertEquals("a pause while preparing holds", MediaPlayerState.PAUSE, log.last().mediaPlayerState);
        PlayerLog.advance(Duration.ofSeconds(2));
        // Two seconds pass while paused and the position stays at 0.
        assertEquals(0, PlayerLog.current().currentMillis);

        PlayerController.togglePlay(context);
        settle(log, "the play", info -> info.mediaPlayerState == MediaPlayerState.PLAY);
        PlayerLog.advance(Duration.ofSeconds(3));
        // After 3 s of play, at least 2 s must have been played.
        assertTrue(log.last().currentMillis >= 2000);
        // progress is the percent of the duration, rounded down. For example, 3000 ms of 60000 ms
        // gives 5.
        assertEquals(100L * log.last().currentMillis / 60000, log.last().progress);

        PlayerController.togglePlay(context);
        settle(log, "the pause", info -> info.mediaPlayerState == MediaPlayerState.PAUSE);
        int pausedAt = log.last().currentMillis;
        int posted = log.infos.size();
        PlayerLog.advance(Duration.ofSeconds(3));
        // No new info while paused, even as time passes.
        assertEquals("a paused item posts no progress", posted, log.infos.size());
        PlayerController.play(context);
        settle(log, "the resume", info -> info.mediaPlayerState == MediaPlayerState.PLAY);
        PlayerLog.advance(Duration.ofSeconds(2));
        // Playback resumes from the pause point rather than from 0.
        assertTrue(log.last().currentMillis > pausedAt);

        PlayerController.stop(context);
        settle(log, "the stop", info -> info.mediaPlayerState == MediaPlayerState.STOP);
        // Stop rewinds to 0 but keeps the known duration.
        assertEquals(0, log.last().currentMillis);
        assertEquals(60000, log.last().durationMillis);
        // play after a stop starts the item again from its beginning.
        PlayerController.play(context);
        settle(log, "the start from the beginning", info -> info.mediaPlayerState == MediaPlayerState.PLAY);
        assertEquals(0, log.last().currentMillis);
        settle(log, "the item prepared again", info -> info.durationMillis == 60000);
        // Advancing 61 s passes the 60000 ms end, and the item stops on its own.
        PlayerLog.advance(Duration.ofSeconds(61));
        settle(log, "the end of the item", info -> info.mediaPlayerState == MediaPlayerState.STOP);
    }

    @Test
    public void seekMovesToAPercentOfTheDurationExceptOnALiveStream() throws Exception {
        PlayerLog log = new PlayerLog();
        PlayerController.playNewStream(context, item(PlayInfoType.MUSIC, "http://audio.example/brano.mp3"));
        // Sent before preparation. The check below shows it had no effect.
        PlayerController.seek(context, 50);
        settle(log, "the prepared item", info -> info.durationMillis == 60000);
        assertTrue("a seek before the item is prepared is dropped", log.last().currentMillis < 1000);
        PlayerController.seek(context, 25);
        // 25 percent of 60000 ms is 15000 ms, asserted next.
        settle(log, "the seek", info -> info.progress == 25);
        assertEquals(15000, log.last().currentMillis);

        PlayerLog.liveStreams();
        PlayerController.playNewStream(context, item(PlayInfoType.DIRETTA, "http://live.example/diretta.m3u8"));
        // Waits until the DIRETTA item is playing before the seek is tried.
        settle(log, "the live stream", info -> info.type == PlayInfoType.DIRETTA && info.mediaPlayerState == MediaPlayerState.PLAY);
        PlayerLog.advance(Duration.ofSeconds(1));
        int posted = log.infos.size();
        PlayerController.seek(context, 50);
        host.waitUntil("the seek", Duration.ofSeconds(2), () -> true);
        // A seek on a DIRETTA item records nothing and leaves it playing.
        assertEquals(posted, log.infos.size());
        assertEquals(MediaPlayerState.PLAY, PlayerLog.current().mediaPlayerState);
    }

    @Test
    public void nextAndPreviousStayWithinTheList() throws Exception {
        PlayerLog log = new PlayerLog();
        PlayerController.playNewStream(context, item(PlayInfoType.ASCOLTA_DOPO, "http://a.example/0.mp3", "http://a.example/1.mp3"));
        settle(log, "the first item", info -> info.durationMillis == 60000);
        // prev on the first item, with next afterwards reaching index 1, shows prev did not move
        // below 0.
        PlayerController.prev(context);
        PlayerLog.advance(Duration.ofSeconds(2));
        PlayerController.next(context);
        settle(log, "the second item", info -> info.urlIndex == 1 && info.durationMillis == 60000);
        // The second url of the list is the one now playing.
        assertEquals("http://a.example/1.mp3", log.last().urls[1]);
        assertTrue("the next item starts from its beginning", log.last().currentMillis < 1000);
        // next on the last item stays there, so the single prev that follows lands on index 0.
        PlayerController.next(context);
        PlayerController.prev(context);
        settle(log, "one step back from the last item", info -> info.urlIndex == 0);
    }
}
