/*
 * Runs the alarm clock under Robolectric. Each test writes the alarm settings through Utilities
 * and schedules with GarsatixAlarmManager.addAlarm, then either reads the shadow AlarmManager or
 * fires the scheduled alarm into the receiver. ring() fires the alarm and then idles the main
 * looper, so the receiver's work there finishes before any assertion runs. Playback is seen in two
 * ways: PlayInfo events collected from the Otto bus while the test is registered, and a scan of
 * every thread's stack for SvegliaReceiver.playMorse. The last test sends ACTION_BOOT_COMPLETED to
 * the app's own package and checks that the alarm comes back only when the active setting is on.
 */
package it.garsatix.radiodeejay.sveglia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;

import com.squareup.otto.Subscribe;

import it.garsatix.radiodeejay.R;
import it.garsatix.radiodeejay.bus.GarsatixBusProvider;
import it.garsatix.radiodeejay.host.AppHost;
import it.garsatix.radiodeejay.host.AppTestRunner;
import it.garsatix.radiodeejay.models.player.PlayInfo;
import it.garsatix.radiodeejay.player.MediaPlayerState;
import it.garsatix.radiodeejay.utils.Utilities;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * H8: the alarm rings (the live radio or the Morse tone, with vibration), is set again for the
 * next day when it repeats and after a restart; and the alarm times GarsatixAlarmManager sets.
 */
@RunWith(AppTestRunner.class)
public class SvegliaReceiverTest {

    /**
     * Gives each test the app host and its waitUntil, which takes a label, a timeout and a
     * condition and polls for results that arrive later.
     */
    @Rule
    public final AppHost host = new AppHost();

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The shadow lets tests read back scheduled alarms and fire them by hand instead of waiting
     * for the clock.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));

    /**
     * Filled only by onPlayInfo while this object is registered on the bus; the asserts read it
     * after unregistering.
     */
    private final List<PlayInfo> played = new ArrayList<>();

    /**
     * Otto calls this for each PlayInfo posted between register and unregister.
     */
    @Subscribe
    public void onPlayInfo(PlayInfo info) {
        played.add(info);
    }

    /**
     * The time of day the given minutes from now, as the settings store it, and when it comes next
     */
    private Calendar setTime(int minutesFromNow) {
        Calendar time = Calendar.getInstance();
        time.add(Calendar.MINUTE, minutesFromNow);
        // Seconds and milliseconds are zeroed because the setting keeps only hours and minutes, so
        // the returned Calendar matches the trigger time built from "HH:mm". Example: setTime(90)
        // at 10:15:42 stores "11:45" and returns today at 11:45:00.000.
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        Utilities.setSvegliaPreferenceTime(context, String.format("%02d:%02d", time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE)));
        return time;
    }

    private static long plusOneDay(Calendar time) {
        // Works on a clone so the caller's Calendar is unchanged; adding a calendar day keeps the
        // wall-clock time across a daylight-saving change, which adding 24 hours would not.
        Calendar next = (Calendar) time.clone();
        next.add(Calendar.DAY_OF_MONTH, 1);
        return next.getTimeInMillis();
    }

    private void ring() {
        // Takes the earliest scheduled alarm, and idling afterwards runs the broadcast the
        // receiver gets on the main looper.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Whether a thread is in the Morse tone's playing
     */
    private static boolean morsePlaying() {
        // True only while playMorse is actually running on some thread, not after it has returned.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals(SvegliaReceiver.class.getName()) && frame.getMethodName().equals("playMorse")) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void ringsTheLiveRadioWithVibrationAndRepeatsTheNextDay() throws Exception {
        // the minute under way: it rings now, and next on the following day
        Calendar time = setTime(0);
        // The settings are written before addAlarm so that scheduling and ringing both see them.
        Utilities.setSvegliaPreferenceRipetizione(context, true);
        Utilities.setSvegliaPreferenceVibrazione(context, true);
        Utilities.setSvegliaPreferenceActive(context, true);
        GarsatixAlarmManager.addAlarm(context);

        // Registered before ring() so no event posted during ringing is missed; the finally
        // unregisters even when waitUntil times out.
        GarsatixBusProvider.getBus().register(this);
        try {
            ring();
            // Passes as soon as any collected PlayInfo shows the live stream in PLAY; earlier
            // states in the list are ignored.
            host.waitUntil("the live radio", Duration.ofSeconds(20), () -> {
                for (PlayInfo info : played) {
                    if (info.type == PlayInfo.PlayInfoType.DIRETTA && info.mediaPlayerState == MediaPlayerState.PLAY) {
                        return true;
                    }
                }
                return false;
            });
        } finally {
            GarsatixBusProvider.getBus().unregister(this);
        }
        // The default tone is the live radio, so no Morse playing may be under way as well.
        assertFalse(morsePlaying());
        // "SVEGLIA" twice in Morse, 19 signs each, starting with the three dots of S
        long[] pattern = shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).getPattern();
        assertArrayEquals(new long[] {0, 70, 70, 70, 70, 70, 210}, Arrays.copyOf(pattern, 7));
        // One leading delay, then an on and an off time for each of the 19 signs in each of the
        // two words: 1 + 2 × 2 × 19 = 77 entries.
        assertEquals(1 + 2 * 2 * 19, pattern.length);
        // With repeat on, the ring sets the alarm again exactly one day after the time that rang,
        // and the active flag stays on.
        assertEquals(plusOneDay(time), alarms.peekNextScheduledAlarm().getTriggerAtMs());
        assertTrue(Utilities.getSvegliaPreferenceActive(context));
    }

    @Test
    public void aSingleAlarmRingsTheMorseToneOnceAndSwitchesOff() throws Exception {
        // Neither repeat nor vibration is set here, and the tone is chosen by its string resource.
        setTime(0);
        Utilities.setSvegliaPreferenceTono(context, context.getString(R.string.tono_sveglia_morse));
        Utilities.setSvegliaPreferenceActive(context, true);
        GarsatixAlarmManager.addAlarm(context);

        GarsatixBusProvider.getBus().register(this);
        try {
            ring();
            host.waitUntil("the Morse tone", Duration.ofSeconds(5), SvegliaReceiverTest::morsePlaying);
        } finally {
            GarsatixBusProvider.getBus().unregister(this);
        }
        // The Morse tone posts nothing on the bus, so no PlayInfo was collected.
        assertTrue(played.isEmpty());
        assertFalse(shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        // A non-repeating alarm turns itself off after ringing and leaves nothing scheduled.
        assertFalse(Utilities.getSvegliaPreferenceActive(context));
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void alarmTimesAndRestart() throws Exception {
        // a time still to come today rings today
        Calendar later = setTime(90);
        GarsatixAlarmManager.addAlarm(context);
        // Ninety minutes ahead is still to come, so the trigger equals the returned Calendar
        // exactly.
        assertEquals(later.getTimeInMillis(), alarms.peekNextScheduledAlarm().getTriggerAtMs());

        // a time gone by, or the minute now under way, rings tomorrow; setting again replaces
        Calendar earlier = setTime(-90);
        GarsatixAlarmManager.addAlarm(context);
        // A second addAlarm replaces the first alarm instead of adding to it.
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(plusOneDay(earlier), alarms.peekNextScheduledAlarm().getTriggerAtMs());
        Calendar now = setTime(0);
        // The current minute has already begun, so it counts as gone by and moves to tomorrow.
        GarsatixAlarmManager.addAlarm(context);
        assertEquals(plusOneDay(now), alarms.peekNextScheduledAlarm().getTriggerAtMs());

        GarsatixAlarmManager.removeAlarm(context);
        assertNull(alarms.peekNextScheduledAlarm());

        // after a restart the alarm is set again only while it is on
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(context.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(alarms.peekNextScheduledAlarm());
        Utilities.setSvegliaPreferenceActive(context, true);
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(context.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        // Once active, the boot broadcast schedules from the stored time, which setTime(0) left as
        // the current minute, so it rings tomorrow.
        assertEquals(plusOneDay(now), alarms.peekNextScheduledAlarm().getTriggerAtMs());
    }
}
