/*
 * Checks the notification-topic screen. Each of four topic switches starts on, and one click both
 * stores false in the Utilities preference and writes Boolean.FALSE to that field on the current
 * Parse installation. A reopened screen shows the stored choices, and a further click writes true
 * again.
 */
package it.garsatix.radiodeejay.fragments.impostazioni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;

import com.parse.ParseInstallation;

import it.garsatix.radiodeejay.GarsatixApplication;
import it.garsatix.radiodeejay.R;
import it.garsatix.radiodeejay.activities.GestioneNotificheActivity;
import it.garsatix.radiodeejay.host.AppHost;
import it.garsatix.radiodeejay.host.AppTestRunner;
import it.garsatix.radiodeejay.utils.Utilities;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * H3: each topic switch is stored and written on the Parse installation.
 */
@RunWith(AppTestRunner.class)
public class GestioneNotificheFragmentTest {

    @Rule
    public final AppHost host = new AppHost();

    @Test
    public void topicSwitchesAreStoredAndSentToParse() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Waits up to ten seconds for the remote config to name a Parse server, since each click
        // is checked on the installation right away.
        host.waitUntil("Parse", Duration.ofSeconds(10),
                () -> GarsatixApplication.getInstance().getRemoteConfig().getParseServer() != null);
        ActivityController<GestioneNotificheActivity> controller = Robolectric.buildActivity(GestioneNotificheActivity.class).setup();
        GestioneNotificheActivity activity = controller.get();

        // The two arrays run in parallel: index i pairs a switch with its installation field,
        // which also labels the failing assertion.
        int[] switches = {R.id.switch_programmi, R.id.switch_ospiti, R.id.switch_news, R.id.switch_eventi};
        String[] fields = {"programmi", "ospiti", "news", "eventi"};
        for (int i = 0; i < switches.length; i++) {
            SwitchCompat topic = (SwitchCompat) activity.findViewById(switches[i]);
            assertTrue(fields[i], topic.isChecked());
            topic.performClick();
            // The field is read back right after the click with no wait, so the write has to
            // happen during the click.
            assertEquals(fields[i], Boolean.FALSE, ParseInstallation.getCurrentInstallation().get(fields[i]));
        }
        assertFalse(Utilities.getPushPreferenceProgrammi(context));
        assertFalse(Utilities.getPushPreferenceOspiti(context));
        assertFalse(Utilities.getPushPreferenceNews(context));
        assertFalse(Utilities.getPushPreferenceEventi(context));
        controller.pause().stop().destroy();

        // the screen opens again on the stored choices
        controller = Robolectric.buildActivity(GestioneNotificheActivity.class).setup();
        SwitchCompat news = (SwitchCompat) controller.get().findViewById(R.id.switch_news);
        // A new activity reads the stored false. Clicking then sets both the preference and the
        // installation field back to true.
        assertFalse(news.isChecked());
        news.performClick();
        assertTrue(Utilities.getPushPreferenceNews(context));
        assertEquals(Boolean.TRUE, ParseInstallation.getCurrentInstallation().get("news"));
        controller.pause().stop().destroy();
    }
}
