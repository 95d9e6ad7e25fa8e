/*
 * Tests program-start reminders from ProgramsAlertUtils against the schedule the app loads. Each
 * reminder is an AlarmManager alarm whose PendingIntent carries the program id and the start time
 * as extras, and the helpers read these back from the shadow's saved intent to find an alarm and
 * date it. The first test works through the on-air program's popup menu in FirstLevelActivity. The
 * second calls ProgramsAlertUtils directly with the program ids 107, 108 and 999, then fires an
 * alarm to check the notification and the next week's alarm.
 */
package it.garsatix.radiodeejay.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;

import it.garsatix.radiodeejay.GarsatixApplication;
import it.garsatix.radiodeejay.R;
import it.garsatix.radiodeejay.activities.FirstLevelActivity;
import it.garsatix.radiodeejay.host.AppHost;
import it.garsatix.radiodeejay.host.AppTestRunner;
import it.garsatix.radiodeejay.models.dialog.OptionItemType;
import it.garsatix.radiodeejay.models.garsatix.GarsatixPalinsestoProgram;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/**
 * H5: the reminder of a program's start, from the program's menu, and the rules it rests on.
 */
@RunWith(AppTestRunner.class)
public class ProgramsAlertUtilsTest {

    /**
     * Alarms trigger this long before a start: 5 × 60 × 1000 = 300000 ms.
     */
    private static final long PREAVVISO = 5 * 60 * 1000L;

    @Rule
    public final AppHost host = new AppHost();

    private final Context context = RuntimeEnvironment.getApplication();

    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));

    private void waitForPalinsesto() throws Exception {
        // The schedule loads asynchronously, and every next-airing calculation depends on it.
        host.waitUntil("the schedule", Duration.ofSeconds(20),
                () -> GarsatixApplication.getInstance().getGarsatixPalinsestoResponse() != null);
    }

    /**
     * Finds an alarm by its program-id extra; returns null when there is none, which the tests use
     * to prove an alarm is gone.
     */
    private ShadowAlarmManager.ScheduledAlarm alarmOf(String programId) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (programId.equals(shadowOf(alarm.operation).getSavedIntent().getStringExtra(ProgramsAlertUtils.EXTRA_PROGRAM_ID))) {
                return alarm;
            }
        }
        return null;
    }

    private static long startOf(ShadowAlarmManager.ScheduledAlarm alarm) {
        // Gives 0 when the intent has no start time.
        return shadowOf(alarm.operation).getSavedIntent().getLongExtra(ProgramsAlertUtils.EXTRA_START_TIME, 0);
    }

    /**
     * Opens the on-air program's menu and returns it
     */
    private PopupMenu openMenu(FirstLevelActivity activity, PopupMenu previous) throws Exception {
        activity.findViewById(R.id.iv_option_programma).performClick();
        // The menu opens asynchronously; requiring a popup other than previous avoids getting back
        // the earlier menu, whose items show the old state.
        host.waitUntil("the program's menu", Duration.ofSeconds(10),
                () -> ShadowPopupMenu.getLatestPopupMenu() != null && ShadowPopupMenu.getLatestPopupMenu() != previous);
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    private static void click(PopupMenu popup, OptionItemType type) {
        // Calls the popup's listener directly with the item whose id OptionItemType.typeId gives
        // for the type.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(OptionItemType.typeId(type)));
    }

    @Test
    public void notifyMeInTheOnAirProgramsMenuSchedulesItsNextStartAndRemoveCancelsIt() throws Exception {
        Intent intent = new Intent(context, FirstLevelActivity.class);
        // Opens straight on the ON_AIR section, where the program's option button lives.
        FragmentResolver.Type.writeToIntent(intent, FragmentResolver.Type.ON_AIR);
        ActivityController<FirstLevelActivity> controller = Robolectric.buildActivity(FirstLevelActivity.class, intent).setup();
        FirstLevelActivity activity = controller.get();
        waitForPalinsesto();
        // The option button exists and is shown only once the program on air is displayed.
        host.waitUntil("the program on air", Duration.ofSeconds(20), () -> {
            View options = activity.findViewById(R.id.iv_option_programma);
            return options != null && options.isShown();
        });

        PopupMenu menu = openMenu(activity, null);
        Menu items = menu.getMenu();
        // Before any reminder, only adding is offered.
        assertNull(items.findItem(OptionItemType.typeId(OptionItemType.REM_FROM_PROGRAM_NOTIF)));
        click(menu, OptionItemType.ADD_TO_PROGRAM_NOTIF);
        assertEquals(context.getString(R.string.tst_added_notif), ShadowToast.getTextOfLatestToast());

        // one alert, a few minutes before one of the program's starts in the schedule
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        String programId = shadowOf(alarm.operation).getSavedIntent().getStringExtra(ProgramsAlertUtils.EXTRA_PROGRAM_ID);
        long start = startOf(alarm);
        assertTrue(start > System.currentTimeMillis());
        // The start lies in the future, and the alarm rings PREAVVISO before it.
        assertEquals(start - PREAVVISO, alarm.getTriggerAtMs());
        Calendar startCal = Calendar.getInstance();
        startCal.setTimeInMillis(start);
        // The start is turned back into local HH:mm, and some schedule entry must have this
        // program id at that time start; the assert message names both when it fails.
        String hhmm = String.format("%02d:%02d", startCal.get(Calendar.HOUR_OF_DAY), startCal.get(Calendar.MINUTE));
        boolean scheduled = false;
        for (GarsatixPalinsestoProgram program : GarsatixApplication.getInstance().getGarsatixPalinsestoResponse().programsList) {
            scheduled |= programId.equals(program.id) && hhmm.equals(program.timeStart);
        }
        assertTrue(programId + " at " + hhmm, scheduled);

        // the menu now offers to remove it
        menu = openMenu(activity, menu);
        assertNull(menu.getMenu().findItem(OptionItemType.typeId(OptionItemType.ADD_TO_PROGRAM_NOTIF)));
        click(menu, OptionItemType.REM_FROM_PROGRAM_NOTIF);
        assertEquals(context.getString(R.string.tst_removed_notif), ShadowToast.getTextOfLatestToast());
        // Removing cancels the alarm and clears the stored flag for the program.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertFalse(ProgramsAlertUtils.thereIsNotificationSetForProgramId(context, programId));
        controller.pause().stop().destroy();
    }

    @Test
    public void nextAiringNotificationFollowingAiringAndCancel() throws Exception {
        waitForPalinsesto();
        Calendar now = Calendar.getInstance();

        // a weekly program: the next Saturday at 12:00
        Calendar saturday = Calendar.getInstance();
        saturday.set(Calendar.HOUR_OF_DAY, 12);
        saturday.set(Calendar.MINUTE, 0);
        saturday.set(Calendar.SECOND, 0);
        saturday.set(Calendar.MILLISECOND, 0);
        // Starts today at 12:00 and steps one day at a time until it is a Saturday strictly after
        // now. On a Saturday morning it stays today; on a Saturday at 13:00 it becomes seven days
        // later.
        while (saturday.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY || !saturday.after(now)) {
            saturday.add(Calendar.DAY_OF_MONTH, 1);
        }
        ProgrammeNotificationObject next = ProgramsAlertUtils.programObjectForNextProgramWithId(context, "107");
        assertEquals("Classifica Garsatix", next.title);
        assertEquals(saturday.getTimeInMillis(), next.startTime);

        // a program on every day at 00:00 and 20:00: the first of those still to come
        Calendar nightly = (Calendar) saturday.clone();
        nightly.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH), 20, 0);
        // If today's 20:00 has passed, the next showing is tomorrow at 00:00. At 21:30 the result
        // is tomorrow 00:00; at 19:00 it stays today 20:00.
        if (!nightly.after(now)) {
            nightly.add(Calendar.DAY_OF_MONTH, 1);
            nightly.set(Calendar.HOUR_OF_DAY, 0);
        }
        assertEquals(nightly.getTimeInMillis(), ProgramsAlertUtils.programObjectForNextProgramWithId(context, "108").startTime);

        // one alert per program
        ProgramsAlertUtils.scheduleNotificationForProgramId(context, "107");
        ProgramsAlertUtils.scheduleNotificationForProgramId(context, "108");
        // Two different ids give two separate alarms, each PREAVVISO before its own start.
        assertEquals(2, alarms.getScheduledAlarms().size());
        assertEquals(saturday.getTimeInMillis() - PREAVVISO, alarmOf("107").getTriggerAtMs());
        assertEquals(nightly.getTimeInMillis() - PREAVVISO, alarmOf("108").getTriggerAtMs());

        // the alert shows the notification, which opens the live radio, and sets the next week's
        alarms.fireAlarm(alarmOf("107"));
        // Idling runs the receiver that the fired PendingIntent reaches.
        shadowOf(Looper.getMainLooper()).idle();
        List<Notification> shown = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Classifica Garsatix", shadowOf(shown.get(0)).getContentTitle().toString());
        // The text is built from the program_alert_text resource with the start time.
        assertEquals(context.getString(R.string.program_alert_text, "12:00"), shadowOf(shown.get(0)).getContentText().toString());
        Intent opens = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals(FirstLevelActivity.class.getName(), opens.getComponent().getClassName());
        // Tapping the notification opens FirstLevelActivity on the ON_AIR section.
        assertEquals(FragmentResolver.Type.ON_AIR, FragmentResolver.Type.readFromBundle(opens.getExtras()));
        // After ringing, the weekly program is set again for the same time seven days later;
        // alarmOf finds the new alarm by its id.
        saturday.add(Calendar.DAY_OF_MONTH, 7);
        assertEquals(saturday.getTimeInMillis(), startOf(alarmOf("107")));

        // removing one leaves the other
        ProgramsAlertUtils.cancelNotificationForProgramId(context, "107");
        // Cancelling 107 clears its flag and its alarm and leaves 108 untouched.
        assertFalse(ProgramsAlertUtils.thereIsNotificationSetForProgramId(context, "107"));
        assertNull(alarmOf("107"));
        assertNotNull(alarmOf("108"));
        assertTrue(ProgramsAlertUtils.thereIsNotificationSetForProgramId(context, "108"));

        // a program out of the schedule has no next airing, so nothing is set
        assertNull(ProgramsAlertUtils.programObjectForNextProgramWithId(context, "999"));
        ProgramsAlertUtils.scheduleNotificationForProgramId(context, "999");
        assertNull(alarmOf("999"));
    }
}
