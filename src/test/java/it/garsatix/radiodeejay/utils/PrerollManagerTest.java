/*
 * Checks when PrerollManager asks for a preroll before a new stream, with the remote config for
 * the whole class read from config-google.json. play() is the probe. It calls
 * PlayerController.playNewStream and counts new IMASDK log lines as a sign that a preroll was
 * asked for. It then idles the main looper so the preroll can end, and drains the started services
 * to check that the stream's PLAY_NEW intent followed exactly once. The one test walks a single
 * PrerollManager through repeated streams, a moved-back lastPrerollShow, a car source and a
 * stopped activity, so the order of its steps matters.
 */
package it.garsatix.radiodeejay.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import it.garsatix.radiodeejay.GarsatixApplication;
import it.garsatix.radiodeejay.activities.FirstLevelActivity;
import it.garsatix.radiodeejay.host.AppHost;
import it.garsatix.radiodeejay.host.AppTestRunner;
import it.garsatix.radiodeejay.models.player.PlayInfo;
import it.garsatix.radiodeejay.models.player.PlayerWebTrekk;
import it.garsatix.radiodeejay.player.PlayerController;
import it.garsatix.radiodeejay.webtrekk.WebTrekkUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * K3 rules: with a Google preroll in the remote config (reset time 30 minutes, config-google.json),
 * a new stream gets the preroll first, then starts; the same stream gets none again within the
 * reset time; none in the background or in the car.
 */
@RunWith(AppTestRunner.class)
public class PrerollManagerTest {

    /**
     * Only started-service intents with this action count as the stream being started; other
     * services the app starts are skipped.
     */
    private static final String PLAY_NEW = "it.garsatix.radiodeejay.player.action.PLAY_NEW";

    @Rule
    public final AppHost host = new AppHost();

    @BeforeClass
    public static void serveGoogleConfig() {
        // The property is set before any test in the class, so the app loads that config from the
        // start; it is cleared afterwards so other classes get the plain one.
        System.setProperty("stubserver.config", "config-google.json");
    }

    @AfterClass
    public static void servePlainConfig() {
        System.clearProperty("stubserver.config");
    }

    /**
     * The URL is what the once-per-stream rule compares, and ck7 gives the source, with CAR
     * meaning the car.
     */
    private static PlayInfo stream(String url, WebTrekkUtils.Ck7 ck7) {
        PlayInfo info = new PlayInfo();
        info.type = PlayInfo.PlayInfoType.WEBRADIO;
        info.urls = new String[]{url};
        info.section = "sezione=webradio";
        info.playerWebTrekk = new PlayerWebTrekk();
        info.playerWebTrekk.ck7 = ck7;
        return info;
    }

    /**
     * Asks the player for a new stream and lets the preroll (the stand-in's "no ad") end; gives
     * whether a preroll was asked for, and checks that the stream was then started
     */
    private static boolean play(PlayInfo info) {
        // The log is copied before the call so only lines this call adds are counted; they are
        // counted before idling, so the request must happen inside playNewStream itself.
        List<ShadowLog.LogItem> before = new ArrayList<>(ShadowLog.getLogsForTag("IMASDK"));
        PlayerController.playNewStream(RuntimeEnvironment.getApplication(), info);
        boolean preroll = ShadowLog.getLogsForTag("IMASDK").size() > before.size();
        shadowOf(Looper.getMainLooper()).idle();
        List<String> started = new ArrayList<>();
        Intent intent;
        // Drains every queued start so none is left over for the next call; the list must hold
        // just this URL, which proves the stream started once whether or not a preroll came first.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (PLAY_NEW.equals(intent.getAction())) {
                started.add(((PlayInfo) intent.getSerializableExtra("play_info")).urls[0]);
            }
        }
        assertEquals(List.of(info.urls[0]), started);
        return preroll;
    }

    @Test
    public void aNewStreamGetsThePrerollOncePerResetTimeOnlyInTheForegroundAndNeverInTheCar() throws Exception {
        // The preroll rules come from the remote config, so the test waits until it has loaded.
        host.waitUntil("the remote config", Duration.ofSeconds(10),
                () -> GarsatixApplication.getInstance().getRemoteConfig().getParseServer() != null);
        // A resumed activity keeps the app in the foreground for the first checks.
        ActivityController<FirstLevelActivity> controller = Robolectric.buildActivity(FirstLevelActivity.class).setup();
        PrerollManager manager = GarsatixApplication.getInstance().getPrerollManager();

        // Stream a gets the preroll only the first time; stream b is different, so it gets one
        // again.
        assertTrue(play(stream("http://radio.example/a.m3u8", null)));
        assertFalse(play(stream("http://radio.example/a.m3u8", null)));
        assertTrue(play(stream("http://radio.example/b.m3u8", null)));

        // Moving the last showing back tests both sides of the 30-minute reset: 29 minutes ago is
        // inside it, so b gets none, and 31 minutes ago is past it, so b gets the preroll again.
        manager.lastPrerollShow = new Date(System.currentTimeMillis() - 29 * 60 * 1000);
        assertFalse(play(stream("http://radio.example/b.m3u8", null)));
        manager.lastPrerollShow = new Date(System.currentTimeMillis() - 31 * 60 * 1000);
        assertTrue(play(stream("http://radio.example/b.m3u8", null)));

        assertFalse(play(stream("http://radio.example/c.m3u8", WebTrekkUtils.Ck7.CAR)));

        // Pausing and stopping the only activity puts the app in the background, so even the new
        // stream d gets no preroll.
        controller.pause().stop();
        assertFalse(play(stream("http://radio.example/d.m3u8", null)));
        controller.destroy();
    }
}
