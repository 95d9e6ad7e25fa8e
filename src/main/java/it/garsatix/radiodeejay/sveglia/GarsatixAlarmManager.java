package it.garsatix.radiodeejay.sveglia;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import it.garsatix.radiodeejay.utils.Utilities;

import java.util.Calendar;

/**
 * Sets and cancels the alarm clock of the settings screen. Only the next ring is set in the
 * AlarmManager: when a repeating alarm rings, SvegliaReceiver sets the one of the following day.
 */
public class GarsatixAlarmManager {

    /**
     * Sets the alarm at the next time of day stored in the preferences ("HH:mm"): today if that
     * time is still to come, otherwise tomorrow. An alarm already set is replaced, since it uses
     * the same PendingIntent. It does not read the active preference, which the settings screen
     * stores only after this call.
     */
    public static void addAlarm(Context context) {
        // Expects exactly "HH:mm": "07:30" sets hour 7 and minute 30. A value without ":" throws
        // ArrayIndexOutOfBoundsException, and non-digits throw NumberFormatException.
        String[] splt = Utilities.getSvegliaPreferenceTime(context).split(":");
        Calendar sveglia = Calendar.getInstance();
        sveglia.set(Calendar.HOUR_OF_DAY, Integer.valueOf(splt[0]));
        sveglia.set(Calendar.MINUTE, Integer.valueOf(splt[1]));
        sveglia.set(Calendar.SECOND, 0);
        sveglia.set(Calendar.MILLISECOND, 0);
        // A time equal to now also moves to tomorrow. At 07:30:00.000 with "07:30", it rings the
        // next day.
        if (!sveglia.after(Calendar.getInstance())) {
            sveglia.add(Calendar.DAY_OF_MONTH, 1);
        }

        long time = sveglia.getTimeInMillis();
        PendingIntent pendingIntent = getAlarmPendingIntent(context);
        AlarmManager alarmManager = getAlarmManager(context);
        // Exact alarms need the user's consent from Android 12 on: without it the alarm still
        // rings, only perhaps a few minutes late.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pendingIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pendingIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // From KitKat on, set() may be deferred, so setExact keeps the exact time.
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, time, pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, time, pendingIntent);
        }
    }

    public static void removeAlarm(Context context) {
        // Cancels only because getAlarmPendingIntent builds an equal intent. A different action or
        // request code would leave the old alarm set.
        getAlarmManager(context).cancel(getAlarmPendingIntent(context));
    }

    /**
     * The one PendingIntent of the alarm: a broadcast to SvegliaReceiver.
     */
    private static PendingIntent getAlarmPendingIntent(Context context) {
        Intent intent = new Intent(context, SvegliaReceiver.class);
        intent.setAction(SvegliaReceiver.ACTION_SVEGLIA);
        // The same request code (0), component and action always yield the same PendingIntent.
        // That is what lets addAlarm replace the alarm and removeAlarm cancel it.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Android 12 requires a mutability flag. FLAG_IMMUTABLE exists from M on.
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getBroadcast(context, 0, intent, flags);
    }

    private static AlarmManager getAlarmManager(Context context) {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }
}
