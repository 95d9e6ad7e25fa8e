package it.garsatix.radiodeejay.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;

import it.garsatix.radiodeejay.GarsatixApplication;
import it.garsatix.radiodeejay.R;
import it.garsatix.radiodeejay.host.AppHost;
import it.garsatix.radiodeejay.host.AppTestRunner;
import it.garsatix.radiodeejay.utils.AppRater;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * A3: at launch, the rating popup shows after the number of launches the remote config sets, and
 * the update the server announces shows once as a dialog.
 */
@RunWith(AppTestRunner.class)
public class LaunchPopupsTest {

    @Rule
    public final AppHost host = new AppHost();

    @Test
    public void theRatingPopupShowsAtTheConfiguredLaunchAndTheUpdateOnce() throws Exception {
        GarsatixApplication app = GarsatixApplication.getInstance();
        // AppRater remembers the update shown in this run of the app; the JVM outlives the runs here
        Field shown = AppRater.class.getDeclaredField("sShownUpdateId");
        shown.setAccessible(true);
        // The field is static, so the null target is passed and the stored update is cleared;
        // otherwise an update shown in an earlier test would keep this one from showing.
        shown.set(null, null);
        String update = "Nuova versione disponibile";
        // a section opened (no launch counted) while the remote config and the update come; every
        // screen resumed afterwards may be offered the update again
        ActivityController<FirstLevelActivity> first = Robolectric.buildActivity(FirstLevelActivity.class,
                new Intent(app, FirstLevelActivity.class).putExtra("fragment_id", "ON_AIR")).setup();
        host.waitUntil("the update and the remote config", Duration.ofSeconds(10),
                () -> titles().contains(update) && app.getRemoteConfig().getRatingPopupLaunches() == 5);
        // The section is closed before the launches are counted, so it stays out of the five
        // screens below.
        first.pause().stop().destroy();

        String rating = app.getString(R.string.rate_title, app.getString(R.string.app_name));
        // getShownDialogs keeps every dialog shown so far, so the count is cumulative: zero rating
        // popups after launches 1 to 4, and exactly one after the fifth, the number the remote
        // config set.
        for (int launch = 1; launch <= 5; launch++) {
            ActivityController<FirstLevelActivity> controller = Robolectric.buildActivity(FirstLevelActivity.class).setup();
            // The condition is already true, so this passes through one wait before the dialogs
            // are counted.
            host.waitUntil("the launch", Duration.ofSeconds(5), () -> true);
            assertEquals("rating popups after launch " + launch, launch < 5 ? 0 : 1, titles().stream().filter(rating::equals).count());
            controller.pause().stop().destroy();
        }
        // One update dialog in all, across the section and the five launches that resumed after
        // it.
        assertEquals(titles().toString(), 1, titles().stream().filter(update::equals).count());
    }

    /**
     * The titles of the alert dialogs shown so far
     */
    private static List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog) {
                // String.valueOf turns a missing title into "null" instead of throwing.
                titles.add(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()));
            }
        }
        return titles;
    }
}
