/*
 * Tests PushEnableReminder, which starts EnablePushNotificationActivity while notifications are
 * off, in the app's own setting or in the system, up to a count taken from the remote config. Both
 * tests first wait until that config reports a maximum of 2. The first launches FirstLevelActivity
 * with the app setting off and follows the reminder's first link to the settings section. The
 * second calls showPushEnablerIfNeeded directly with system notifications blocked, counts the
 * showings, and follows the second link to the system's app settings.
 */
package it.garsatix.radiodeejay.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import it.garsatix.radiodeejay.GarsatixApplication;
import it.garsatix.radiodeejay.R;
import it.garsatix.radiodeejay.activities.EnablePushNotificationActivity;
import it.garsatix.radiodeejay.activities.FirstLevelActivity;
import it.garsatix.radiodeejay.host.AppHost;
import it.garsatix.radiodeejay.host.AppTestRunner;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * H4: the reminder to turn notifications on, at launch, and where its links lead.
 */
@RunWith(AppTestRunner.class)
public class PushEnableReminderTest {

    @Rule
    public final AppHost host = new AppHost();

    private void waitForRemoteConfig() throws Exception {
        // The count checks below depend on this maximum, so the config must have loaded with the
        // value 2.
        host.waitUntil("the remote config", Duration.ofSeconds(10),
                () -> GarsatixApplication.getInstance().getRemoteConfig().getNotificationsReminderMaxCount() == 2);
    }

    private static ClickableSpan link(TextView options, int index) {
        Spanned text = (Spanned) options.getText();
        // options_label must hold exactly two clickable spans, so the index is checked rather than
        // silently taking a wrong link; index 0 leads to the app's settings, index 1 to the
        // system's.
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        return links[index];
    }

    @Test
    public void launchWithNotificationsOffOpensTheReminderWhoseLinkOpensImpostazioni() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        waitForRemoteConfig();
        Utilities.setPreferencePushNotification(context, false);
        ActivityController<FirstLevelActivity> launch = Robolectric.buildActivity(FirstLevelActivity.class).setup();
        // Launching alone starts the reminder, which the shadow queues as the next started
        // activity.
        Intent reminder = shadowOf(launch.get()).getNextStartedActivity();
        assertEquals(EnablePushNotificationActivity.class.getName(), reminder.getComponent().getClassName());

        // The reminder is built from the very intent the launch produced, extras included.
        ActivityController<EnablePushNotificationActivity> controller = Robolectric.buildActivity(EnablePushNotificationActivity.class, reminder).setup();
        EnablePushNotificationActivity activity = controller.get();
        TextView options = (TextView) activity.findViewById(R.id.options_label);
        // The first link opens FirstLevelActivity on the IMPOSTAZIONI section and finishes the
        // reminder.
        link(options, 0).onClick(options);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(FirstLevelActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(FragmentResolver.Type.IMPOSTAZIONI, FragmentResolver.Type.readFromBundle(settings.getExtras()));
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        launch.pause().stop().destroy();
    }

    @Test
    public void reminderComesUpToTheConfiguredCountAndOnlyWhileNotificationsAreOff() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        waitForRemoteConfig();
        // FirstLevelActivity starts the reminder on its own at launch; a bare Activity starts
        // nothing, so every queued start below comes from the calls themselves.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // on in the app and in the system: no reminder
        assertFalse(PushEnableReminder.showPushEnablerIfNeeded(activity));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // blocked by the system: reminded twice, then no more
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(notifications).setNotificationsEnabled(false);
        // Each true result starts the reminder and uses one of the two allowed showings, so the
        // third call returns false.
        assertTrue(PushEnableReminder.showPushEnablerIfNeeded(activity));
        assertTrue(PushEnableReminder.showPushEnablerIfNeeded(activity));
        assertFalse(PushEnableReminder.showPushEnablerIfNeeded(activity));
        // Exactly two starts are queued, one for each true result.
        assertEquals(EnablePushNotificationActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(EnablePushNotificationActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // with notifications on in the app, the reminder's link opens the system settings
        ActivityController<EnablePushNotificationActivity> controller = Robolectric.buildActivity(EnablePushNotificationActivity.class).setup();
        TextView options = (TextView) controller.get().findViewById(R.id.options_label);
        // The second link starts an intent with the system action for this app's details page.
        link(options, 1).onClick(options);
        Intent system = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, system.getAction());
        controller.pause().stop().destroy();
    }
}
