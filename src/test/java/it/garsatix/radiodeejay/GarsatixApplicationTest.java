/*
 * Checks that the app, once started, fetches the remote config from the server whose base comes
 * from the garsatix.server property, caches it in the default shared preferences and hands its
 * keys to the Parse, Webtrekk and Krux libraries. The first test waits for the fetch, compares
 * config and cached fields against URLs built on that base, reads library state through reflection
 * and recorded calls, then launches FirstLevelActivity five times to count push reminders and the
 * rating popup. The second test removes the saved mark and checks that the cached config is
 * dropped, then saved again with the mark.
 */
package it.garsatix.radiodeejay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.krux.androidsdk.aggregator.KruxEventAggregator;
import com.webtrekk.android.tracking.Webtrekk;

import it.garsatix.radiodeejay.activities.EnablePushNotificationActivity;
import it.garsatix.radiodeejay.activities.FirstLevelActivity;
import it.garsatix.radiodeejay.host.AppHost;
import it.garsatix.radiodeejay.host.AppTestRunner;
import it.garsatix.radiodeejay.models.remoteConfig.RemoteConfigItem;
import it.garsatix.radiodeejay.utils.RemoteConfigManager;
import it.garsatix.radiodeejay.utils.Utilities;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * K5: the remote config fetched from the server stand-in at start, cached, and read by the
 * libraries and the screens.
 */
@RunWith(AppTestRunner.class)
public class GarsatixApplicationTest {

    /**
     * Every expected URL below is built on this base, so the assertions only hold when the runner
     * sets the property.
     */
    private static final String SERVER = System.getProperty("garsatix.server");

    @Rule
    public final AppHost host = new AppHost();

    /**
     * Gives the latest recorded call starting with prefix, or null if none: calls "setServerUrl
     * a", "setTrackId x", "setServerUrl b" with prefix "setServerUrl" give "setServerUrl b". The
     * loop runs over a copy, so calls recorded meanwhile do not disturb it.
     */
    private static String last(List<String> calls, String prefix) {
        String found = null;
        for (String call : new ArrayList<>(calls)) {
            if (call.startsWith(prefix)) {
                found = call;
            }
        }
        return found;
    }

    @Test
    public void theConfigFetchedAtStartIsCachedAndReadByTheLibrariesAndTheLaunches() throws Exception {
        GarsatixApplication app = GarsatixApplication.getInstance();
        // The config counts as fetched only once its parse server is set, so the test polls that
        // for up to ten seconds before reading any field.
        host.waitUntil("the remote config", Duration.ofSeconds(10), () -> app.getRemoteConfig().getParseServer() != null);
        RemoteConfigItem config = app.getRemoteConfig();
        assertEquals(SERVER + "/oas.adserver.example/RealMedia/ads/adstream_sx.ads/capital.and/interstitial/1[RANDOM-NUMBER]@Top",
                config.getAdvertisingUnits().getInterstitial().url);
        assertEquals(SERVER + "/media/img/cinema-640x120.png", config.getSponsoredSection().getHeaderImageUrl());
        RemoteConfigItem cached = RemoteConfigManager.getRemoteConfigItem(app);
        assertEquals(SERVER + "/webtrekk", cached.getWebtrekkURL());
        assertEquals("garsatix-prova", cached.getKruxConfig().getKey());

        // the libraries: the ones that started before the fetch take its keys
        Field server = Class.forName("com.parse.ParseRESTCommand").getDeclaredField("server");
        // ParseRESTCommand keeps the server in a private static field, read through reflection;
        // the expected value ends with a slash.
        server.setAccessible(true);
        assertEquals(SERVER + "/parse/", server.get(null).toString());
        assertEquals("setServerUrl " + SERVER + "/webtrekk", last(Webtrekk.RECORDED_CALLS, "setServerUrl"));
        assertEquals("setTrackId 100000000000000", last(Webtrekk.RECORDED_CALLS, "setTrackId"));
        assertEquals("initialize garsatix-prova false", last(KruxEventAggregator.RECORDED_CALLS, "initialize"));

        // the launches: a reminder to turn push on at most twice, the rating popup at the fifth
        Utilities.setPreferencePushNotification(app, false);
        List<Boolean> reminders = new ArrayList<>();
        for (int launch = 1; launch <= 5; launch++) {
            // Each launch is set up fully and then torn down, so every pass counts as a new start;
            // reminders records whether it opened EnablePushNotificationActivity.
            ActivityController<FirstLevelActivity> controller = Robolectric.buildActivity(FirstLevelActivity.class).setup();
            Intent next = shadowOf(controller.get()).getNextStartedActivity();
            reminders.add(next != null && next.getComponent().getClassName().equals(EnablePushNotificationActivity.class.getName()));
            // The rating popup must appear on the fifth launch only; on launches one to four no
            // dialog exists.
            assertEquals(launch == 5, ShadowAlertDialog.getLatestAlertDialog() != null);
            controller.pause().stop().destroy();
        }
        // The push reminder shows on the first two launches only.
        assertEquals(List.of(true, true, false, false, false), reminders);
    }

    @Test
    public void aCachedConfigIsKeptOnlyWithTheMarkOfThisVersion() throws Exception {
        GarsatixApplication app = GarsatixApplication.getInstance();
        host.waitUntil("the remote config", Duration.ofSeconds(10), () -> app.getRemoteConfig().getParseServer() != null);
        // With the mark present the cache is kept, so the parse server still reads back.
        RemoteConfigManager.deleteRemoteConfigIfNeeded(app);
        assertEquals(SERVER + "/parse/", RemoteConfigManager.getRemoteConfigItem(app).getParseServer());

        // a config cached by an older version, without the mark, is dropped at start
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove(RemoteConfigManager.REMOTE_CONFIG_LAST_SAVED).commit();
        // Without the mark the whole cached config is dropped: advertising units come back null
        // and the REMOTE_CONFIG key is gone.
        RemoteConfigManager.deleteRemoteConfigIfNeeded(app);
        assertNull(RemoteConfigManager.getRemoteConfigItem(app).getAdvertisingUnits());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains(RemoteConfigManager.REMOTE_CONFIG));

        // Saving writes the mark as well, so checkIfLastSavedIsToRemove then answers false.
        RemoteConfigManager.saveRemoteConfig(app, app.getRemoteConfig());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).contains(RemoteConfigManager.REMOTE_CONFIG));
        assertFalse(RemoteConfigManager.checkIfLastSavedIsToRemove(app));
    }
}
