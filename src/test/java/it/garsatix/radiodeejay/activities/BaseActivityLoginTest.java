/*
 * Runs the silent login under Robolectric, with Play services' advertising id lookup replaced by a
 * shadow that returns a fixed id. A DatiPersonaliActivity is set up, and the test waits for
 * GarsatixApplication.loginJson to be filled and checks its status and uuid. It then reads from
 * the server named by the garsatix.server system property the installations whose uuid is the
 * app's deviceId. Exactly one must exist, carrying the advertising id both there and in the local
 * ParseInstallation. A pause and resume runs the login again, and it must not add a second
 * installation.
 */
package it.garsatix.radiodeejay.activities;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.parse.ParseInstallation;

import it.garsatix.radiodeejay.GarsatixApplication;
import it.garsatix.radiodeejay.host.AppHost;
import it.garsatix.radiodeejay.host.AppTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * J2 silent login and device registration, on a device with Play services (which give the
 * advertising id).
 */
@RunWith(AppTestRunner.class)
@Config(shadows = BaseActivityLoginTest.ShadowAdvertisingIdClient.class)
public class BaseActivityLoginTest {

    /**
     * The shadow below returns this as the device's advertising id; the test expects it in the
     * server's idfa field and under BaseActivity.PARSE_IDFA_KEY.
     */
    private static final String AD_ID = "38400000-8cf0-11bd-b23e-10b96e40000d";

    /**
     * Play services' advertising id
     */
    @Implements(AdvertisingIdClient.class)
    public static class ShadowAdvertisingIdClient {
        /**
         * Replaces the static Play services lookup so the id is there without a real device; the
         * false is the limit-ad-tracking flag.
         */
        @Implementation
        public static AdvertisingIdClient.Info getAdvertisingIdInfo(Context context) {
            return new AdvertisingIdClient.Info(AD_ID, false);
        }
    }

    /**
     * Gives the test waitUntil, which takes a label, a time limit and a condition.
     */
    @Rule
    public final AppHost host = new AppHost();

    /**
     * The installations of this device saved on the Parse server stand-in
     */
    private static JsonArray installations() throws Exception {
        JsonArray mine = new JsonArray();
        // Fetches every installation the server holds and keeps only those whose uuid equals this
        // app's deviceId, so records of other devices do not count; entries with no uuid are
        // skipped.
        try (InputStream in = new URL(System.getProperty("garsatix.server") + "/parse/classes/_Installation").openStream()) {
            JsonArray all = new JsonParser().parse(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonArray("results");
            for (int i = 0; i < all.size(); i++) {
                JsonObject installation = all.get(i).getAsJsonObject();
                if (installation.has("uuid") && installation.get("uuid").getAsString().equals(GarsatixApplication.getInstance().deviceId)) {
                    mine.add(installation);
                }
            }
        }
        return mine;
    }

    @Test
    public void aResumeLogsInAndRegistersTheDeviceOnParseOnce() throws Exception {
        GarsatixApplication app = GarsatixApplication.getInstance();
        ActivityController<DatiPersonaliActivity> controller = Robolectric.buildActivity(DatiPersonaliActivity.class).setup();
        // loginJson is null until the login response is stored, so its being set marks the end of
        // the login.
        host.waitUntil("the login", Duration.ofSeconds(10), () -> app.loginJson != null);
        JsonObject login = new JsonParser().parse(app.loginJson).getAsJsonObject();
        assertEquals("ok", login.get("status").getAsString());
        assertEquals(app.deviceId, login.get("uuid").getAsString());
        // installations() throws checked exceptions, which the condition lambda cannot, so they
        // are rethrown unchecked.
        host.waitUntil("the installation on Parse", Duration.ofSeconds(10), () -> {
            try {
                return installations().size() == 1;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        assertEquals(AD_ID, installations().get(0).getAsJsonObject().get("idfa").getAsString());
        assertEquals(AD_ID, ParseInstallation.getCurrentInstallation().getString(BaseActivity.PARSE_IDFA_KEY));

        // the login of a later start of the app finds the installation registered (and no Parse user)
        app.loginJson = null;
        // loginJson was cleared just before, so the wait below can tell the second login apart
        // from the first; the pause and resume is what starts that second login.
        controller.pause().resume();
        host.waitUntil("the second login", Duration.ofSeconds(10), () -> app.loginJson != null);
        // Nothing marks the end of the registration step after the second login, so two seconds
        // are let pass through waitUntil before counting; a second registration would make the
        // count 2.
        long end = System.nanoTime() + Duration.ofSeconds(2).toNanos();
        host.waitUntil("the advertising id", Duration.ofSeconds(10), () -> System.nanoTime() > end);
        assertEquals(1, installations().size());
        controller.pause().stop().destroy();
    }
}
