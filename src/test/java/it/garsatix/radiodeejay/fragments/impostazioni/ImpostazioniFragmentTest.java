/*
 * Opens FirstLevelActivity on the settings section through FragmentResolver and checks two
 * switches. Autoplay is stored, and the next plain launch then starts the live stream. That is
 * seen as PlayInfo events taken from the bus, after which the application no longer asks for
 * another start. Push notifications are stored both in the preferences and on the Parse
 * installation. When system notifications are blocked, turning them on also offers a dialog that
 * leads to the app's system settings.
 */
package it.garsatix.radiodeejay.fragments.impostazioni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.SwitchCompat;
import android.view.View;

import com.parse.ParseInstallation;
import com.squareup.otto.Subscribe;

import it.garsatix.radiodeejay.GarsatixApplication;
import it.garsatix.radiodeejay.R;
import it.garsatix.radiodeejay.activities.FirstLevelActivity;
import it.garsatix.radiodeejay.bus.GarsatixBusProvider;
import it.garsatix.radiodeejay.host.AppHost;
import it.garsatix.radiodeejay.host.AppTestRunner;
import it.garsatix.radiodeejay.models.player.PlayInfo;
import it.garsatix.radiodeejay.player.MediaPlayerState;
import it.garsatix.radiodeejay.utils.FragmentResolver;
import it.garsatix.radiodeejay.utils.Utilities;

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
 * H1 autoplay and H2 push notifications on or off, from the settings section.
 */
@RunWith(AppTestRunner.class)
public class ImpostazioniFragmentTest {

    @Rule
    public final AppHost host = new AppHost();

    /**
     * Filled only while the test object is registered on the bus. It keeps every event, so an
     * early play still counts.
     */
    private final List<PlayInfo> played = new ArrayList<>();

    /**
     * Receives each PlayInfo posted on the bus while this object is registered.
     */
    @Subscribe
    public void onPlayInfo(PlayInfo info) {
        played.add(info);
    }

    /**
     * waitUntil polls for up to ten seconds until the settings container exists and is visible;
     * the null check covers polls made before the section is inflated.
     */
    private ActivityController<FirstLevelActivity> openImpostazioni() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FirstLevelActivity.class);
        FragmentResolver.Type.writeToIntent(intent, FragmentResolver.Type.IMPOSTAZIONI);
        ActivityController<FirstLevelActivity> controller = Robolectric.buildActivity(FirstLevelActivity.class, intent).setup();
        FirstLevelActivity activity = controller.get();
        host.waitUntil("the settings", Duration.ofSeconds(10), () -> {
            View container = activity.findViewById(R.id.settingsContainer);
            return container != null && container.getVisibility() == View.VISIBLE;
        });
        return controller;
    }

    /**
     * True if any recorded event is the live stream (DIRETTA) in the PLAY state.
     */
    private boolean livePlaying() {
        for (PlayInfo info : played) {
            if (info.type == PlayInfo.PlayInfoType.DIRETTA && info.mediaPlayerState == MediaPlayerState.PLAY) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void autoplaySwitchStartsTheLiveStreamOnceAtTheNextLaunch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ActivityController<FirstLevelActivity> settings = openImpostazioni();
        SwitchCompat autoplay = (SwitchCompat) settings.get().findViewById(R.id.switch_autoplay);
        // Autoplay starts off, so a single click turns it on.
        assertFalse(autoplay.isChecked());
        autoplay.performClick();
        assertTrue(Utilities.getPreferenceAutoplay(context));
        settings.pause().stop().destroy();

        // Registering before the launch catches the first play events. The finally block
        // unregisters even after a failed wait.
        GarsatixBusProvider.getBus().register(this);
        try {
            ActivityController<FirstLevelActivity> launch = Robolectric.buildActivity(FirstLevelActivity.class).setup();
            host.waitUntil("the live stream", Duration.ofSeconds(20), this::livePlaying);
            // Once the stream has started, checkIfAutoplayHasToStart answers false, so autoplay
            // does not start again.
            assertFalse(GarsatixApplication.getInstance().checkIfAutoplayHasToStart());
            launch.pause().stop().destroy();
        } finally {
            GarsatixBusProvider.getBus().unregister(this);
        }
    }

    @Test
    public void pushSwitchIsStoredSentToParseAndOffersTheSystemSettingsWhenBlocked() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Waits up to ten seconds for a Parse server, so the installation field can be checked
        // right after each click.
        host.waitUntil("Parse", Duration.ofSeconds(10),
                () -> GarsatixApplication.getInstance().getRemoteConfig().getParseServer() != null);
        ActivityController<FirstLevelActivity> settings = openImpostazioni();
        SwitchCompat push = (SwitchCompat) settings.get().findViewById(R.id.switch_notifiche);
        assertTrue(push.isChecked());
        push.performClick();
        assertFalse(Utilities.getPreferencePushNotification(context));
        assertEquals(Boolean.FALSE, ParseInstallation.getCurrentInstallation().get("push"));
        // While notifications are enabled, turning push off shows no dialog.
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // With notifications blocked, turning push on still stores true on both sides and also
        // shows the dialog.
        shadowOf(notifications).setNotificationsEnabled(false);
        push.performClick();
        assertTrue(Utilities.getPreferencePushNotification(context));
        assertEquals(Boolean.TRUE, ParseInstallation.getCurrentInstallation().get("push"));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the looper runs the button's queued work before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(settings.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, next.getAction());
        // The intent's data has the form package:<name>, so its scheme-specific part is the app's
        // package name.
        assertEquals(context.getPackageName(), next.getData().getSchemeSpecificPart());
        settings.pause().stop().destroy();
    }
}
