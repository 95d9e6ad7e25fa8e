/*
 * Drives FirstLevelActivity under Robolectric through a move of the player to the background and
 * back. It plays the live stream from the first row of the recent song list and sends the car
 * media status broadcast. It then checks through the notification manager's shadow and a PlayerLog
 * that a notification is posted, an auto-start tracking call is recorded, and no progress infos
 * are added while the player keeps playing. Resuming the activity must clear the notification and
 * bring the progress infos back.
 */
package it.garsatix.radiodeejay.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.webtrekk.android.tracking.Webtrekk;

import it.garsatix.radiodeejay.R;
import it.garsatix.radiodeejay.host.AppHost;
import it.garsatix.radiodeejay.host.AppTestRunner;
import it.garsatix.radiodeejay.player.MediaPlayerState;
import it.garsatix.radiodeejay.player.PlayerLog;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * B4: the car's media status moves the player to the background, where it plays on as a
 * foreground service without posting progress; back on a screen it comes back.
 */
@RunWith(AppTestRunner.class)
public class BaseActivityTest {

    /**
     * One limit for every wait, since the stream and the moves between foreground and background
     * are asynchronous.
     */
    private static final Duration WAIT = Duration.ofSeconds(20);

    @Rule
    public final AppHost host = new AppHost();

    @Test
    public void theCarStatusMovesThePlayerToTheBackgroundAndBack() throws Exception {
        ActivityController<FirstLevelActivity> controller = Robolectric.buildActivity(FirstLevelActivity.class).setup();
        ListView list = (ListView) controller.get().findViewById(R.id.recent_song_list);
        // The list fills only once the program on air has loaded, so row 0 and its play button
        // exist only then.
        host.waitUntil("the program on air", WAIT, () -> list.getAdapter().getCount() > 0);
        list.getAdapter().getView(0, null, list).findViewById(R.id.play_btn).performClick();
        // A positive duration in the current player log is taken as the sign that the stream is
        // playing.
        host.waitUntil("the live stream", WAIT, () -> PlayerLog.current().durationMillis > 0);
        // The number of posted notifications tells where the player is: one while it runs as a
        // foreground service, none once it is back.
        ShadowNotificationManager notifications = shadowOf((NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
        // This log collects infos from here on; its size is compared before and after each
        // PlayerLog.advance call.
        PlayerLog log = new PlayerLog();

        // A broadcast with this action and media_connection_status set to media_connected is what
        // sends the player to the background.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.google.android.gms.car.media.STATUS")
                .putExtra("media_connection_status", "media_connected"));
        host.waitUntil("the player in the foreground", WAIT, () -> notifications.size() == 1);
        // Webtrekk.RECORDED_CALLS keeps the tracking calls made during the test; one of them must
        // be the auto-start call.
        assertTrue(Webtrekk.RECORDED_CALLS.stream().anyMatch(call -> call.contains(".content.init.auto.start")));
        int posted = log.infos.size();
        PlayerLog.advance(Duration.ofSeconds(3));
        // Equal sizes show that nothing was posted in the background, while the state check shows
        // that playback goes on.
        assertEquals("no progress in the background", posted, log.infos.size());
        assertEquals(MediaPlayerState.PLAY, PlayerLog.current().mediaPlayerState);

        // Resuming the screen is what brings the player back; its notification then goes away.
        controller.pause().resume();
        host.waitUntil("the player back with the screens", WAIT, () -> notifications.size() == 0);
        posted = log.infos.size();
        PlayerLog.advance(Duration.ofSeconds(3));
        // Back with the screens, advancing the player adds progress infos again.
        assertTrue(log.infos.size() > posted);
        controller.pause().stop().destroy();
    }
}
