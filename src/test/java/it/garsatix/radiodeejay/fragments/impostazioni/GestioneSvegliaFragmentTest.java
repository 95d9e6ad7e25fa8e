/*
 * Drives the alarm clock settings screen and the tone screen it opens. The time is set through
 * RadialTimePickerDialog, and the vibration and repeat switches only store their values. The
 * on/off button stores the active flag and either schedules an RTC_WAKEUP alarm aimed at
 * SvegliaReceiver or cancels it, as seen through ShadowAlarmManager. Each step is checked on the
 * view and on the Utilities preference, and reopened screens must show what was stored.
 */
package it.garsatix.radiodeejay.fragments.impostazioni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.widget.TextView;

import com.doomonafireball.betterpickers.radialtimepicker.RadialPickerLayout;
import com.doomonafireball.betterpickers.radialtimepicker.RadialTimePickerDialog;

import it.garsatix.radiodeejay.R;
import it.garsatix.radiodeejay.activities.GestioneSvegliaActivity;
import it.garsatix.radiodeejay.activities.SelezionaTonoSvegliaActivity;
import it.garsatix.radiodeejay.host.AppHost;
import it.garsatix.radiodeejay.host.AppTestRunner;
import it.garsatix.radiodeejay.sveglia.SvegliaReceiver;
import it.garsatix.radiodeejay.utils.Utilities;

import java.util.Calendar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * H6 the alarm clock's settings and H7 its tone, from their screens.
 */
@RunWith(AppTestRunner.class)
public class GestioneSvegliaFragmentTest {

    @Rule
    public final AppHost host = new AppHost();

    @Test
    public void timeRepeatVibrationAndOnOffAreStoredAndSetTheAlarm() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The shadow lets the test peek at the next scheduled alarm without waiting for it.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        ActivityController<GestioneSvegliaActivity> controller = Robolectric.buildActivity(GestioneSvegliaActivity.class).setup();
        GestioneSvegliaActivity activity = controller.get();
        TextView time = (TextView) activity.findViewById(R.id.time_tv);
        TextView activate = (TextView) activity.findViewById(R.id.activate_tv);
        // A fresh screen shows 07:00 with the label offering to turn the alarm on.
        assertEquals("07:00", time.getText().toString());
        assertEquals(context.getString(R.string.impostazioni_attiva_sveglia), activate.getText().toString());

        // a time three hours from now, through the time picker: stored, no alarm while it is off
        Calendar expected = Calendar.getInstance();
        // Calendar.add rolls the date, so from 14:25:37 the expected time is 17:25:00.000, and
        // from 22:10 it is 01:10 the next day. The scheduled trigger must match it to the
        // millisecond.
        expected.add(Calendar.HOUR_OF_DAY, 3);
        expected.set(Calendar.SECOND, 0);
        // The picker sets only hours and minutes, so seconds and milliseconds are zeroed to
        // compare.
        expected.set(Calendar.MILLISECOND, 0);
        int hours = expected.get(Calendar.HOUR_OF_DAY);
        int minutes = expected.get(Calendar.MINUTE);
        activity.findViewById(R.id.time_btn).performClick();
        // Idling the main looper runs the dialog's commit, so the picker can be found by its
        // "radialTimepicker" tag in the content fragment's child manager.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        RadialTimePickerDialog picker = (RadialTimePickerDialog) fragment.getChildFragmentManager().findFragmentByTag("radialTimepicker");
        ((RadialPickerLayout) picker.getView().findViewById(R.id.time_picker)).setTime(hours, minutes);
        picker.getView().findViewById(R.id.done_button).performClick();
        // Zero padding turns 9:05 into "09:05", the form both the label and the stored preference
        // use.
        String hhmm = String.format("%02d:%02d", hours, minutes);
        assertEquals(hhmm, time.getText().toString());
        assertEquals(hhmm, Utilities.getSvegliaPreferenceTime(context));
        // The time is stored, but no alarm is scheduled while the alarm is off.
        assertNull(alarms.peekNextScheduledAlarm());

        ((SwitchCompat) activity.findViewById(R.id.switch_vibrazione)).performClick();
        ((SwitchCompat) activity.findViewById(R.id.switch_ripetizione)).performClick();
        assertTrue(Utilities.getSvegliaPreferenceVibrazione(context));
        assertTrue(Utilities.getSvegliaPreferenceRipetizione(context));
        // The vibration and repeat switches store true without scheduling anything.
        assertNull(alarms.peekNextScheduledAlarm());

        // on: the alarm is set at the chosen time, for the alarm receiver
        activity.findViewById(R.id.activate_btn).performClick();
        assertTrue(Utilities.getSvegliaPreferenceActive(context));
        assertEquals(context.getString(R.string.impostazioni_disattiva_sveglia), activate.getText().toString());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(expected.getTimeInMillis(), alarm.getTriggerAtMs());
        // The pending intent's saved intent targets SvegliaReceiver.
        assertEquals(SvegliaReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // off: the alarm is removed
        activity.findViewById(R.id.activate_btn).performClick();
        assertFalse(Utilities.getSvegliaPreferenceActive(context));
        assertEquals(context.getString(R.string.impostazioni_attiva_sveglia), activate.getText().toString());
        assertNull(alarms.peekNextScheduledAlarm());
        controller.pause().stop().destroy();

        // the screen opens again on the stored choices
        controller = Robolectric.buildActivity(GestioneSvegliaActivity.class).setup();
        assertEquals(hhmm, ((TextView) controller.get().findViewById(R.id.time_tv)).getText().toString());
        assertTrue(((SwitchCompat) controller.get().findViewById(R.id.switch_ripetizione)).isChecked());
        assertTrue(((SwitchCompat) controller.get().findViewById(R.id.switch_vibrazione)).isChecked());
        controller.pause().stop().destroy();
    }

    @Test
    public void toneChosenInItsScreenIsStoredAndShown() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ActivityController<GestioneSvegliaActivity> controller = Robolectric.buildActivity(GestioneSvegliaActivity.class).setup();
        TextView tono = (TextView) controller.get().findViewById(R.id.tv_tono_selected);
        // Before any choice the tone label reads the streaming option.
        assertEquals(context.getString(R.string.tono_sveglia_streaming), tono.getText().toString());

        controller.get().findViewById(R.id.tono_btn).performClick();
        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(SelezionaTonoSvegliaActivity.class.getName(), next.getComponent().getClassName());
        // The settings activity is paused, and the tone screen is built from the intent the button
        // started.
        controller.pause();
        ActivityController<SelezionaTonoSvegliaActivity> tone = Robolectric.buildActivity(SelezionaTonoSvegliaActivity.class, next).setup();
        // The morse button stores its label as the tone and finishes its activity.
        tone.get().findViewById(R.id.morse_btn).performClick();
        assertEquals(context.getString(R.string.tono_sveglia_morse), Utilities.getSvegliaPreferenceTono(context));
        assertTrue(tone.get().isFinishing());
        tone.pause().stop().destroy();

        // The label on the first screen changes only when it resumes, which is what shows the
        // stored tone.
        controller.resume();
        assertEquals(context.getString(R.string.tono_sveglia_morse), tono.getText().toString());
        controller.pause().stop().destroy();
    }
}
