package it.garsatix.radiodeejay.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import it.garsatix.radiodeejay.GarsatixApplication;
import it.garsatix.radiodeejay.models.garsatix.GarsatixPalinsestoDay;
import it.garsatix.radiodeejay.models.garsatix.GarsatixPalinsestoProgram;
import it.garsatix.radiodeejay.models.garsatix.responses.GarsatixPalinsestoResponse;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * Alerts for the start of a program: the user turns them on from a program's menu, and a
 * notification (ProgramsAlertReceiver) comes a few minutes before each airing of the program in
 * the weekly schedule, until the user turns them off.
 * <p>
 * The programs with an alert are kept in the default shared preferences, each with its title and
 * its weekly start times taken from the schedule ("palinsesto") when the alert is set, so the
 * following airing can be found when the alert fires, even if the schedule is not loaded then.
 * Only the next airing of each program is set in the AlarmManager at a time.
 */
public class ProgramsAlertUtils {

    /**
     * This is the preference key of the JSON map from program id to ProgramAlert. Changing it
     * loses the saved alerts.
     */
    public static final String PROGRAMS_ALERTS = "programs_alerts";

    /**
     * How long before the start of the program the notification comes
     */
    static final long PREAVVISO = 5 * 60 * 1000L;

    /**
     * How late the alarm may come, so that Android can group it with others
     */
    private static final long ALARM_WINDOW = 60 * 1000L;

    static final String EXTRA_PROGRAM_ID = "program_id";
    static final String EXTRA_PROGRAM_TITLE = "program_title";
    static final String EXTRA_START_TIME = "start_time";

    private static final String ALERT_URI_SCHEME = "programalert";

    /**
     * What is kept of a program with an alert: its title and its weekly start times, as
     * "day HH:mm" with day 0 for Monday to 6 for Sunday (the order of the schedule's week).
     */
    private static class ProgramAlert {
        /**
         * Gson saves these fields by name, so renaming one drops its saved value.
         */
        String title;
        /**
         * Entries look like "3 21:00" (Thursday at 21:00); the hour may have one digit, as in "0
         * 9:30".
         */
        List<String> orari = new ArrayList<>();
    }

    /**
     * Turns on the alerts of the program and sets the one of its next airing. Without the
     * program in the loaded schedule the alert is kept but nothing is set (see
     * programObjectForNextProgramWithId).
     */
    public static void scheduleNotificationForProgramId(Context context, String programId) {
        HashMap<String, ProgramAlert> alerts = getAlerts(context);
        ProgramAlert alert = getProgramAlertFromPalinsesto(programId);
        // When the schedule lacks the program, the saved times are kept instead of being
        // overwritten with none. A program never seen at all is still saved, with no title and no
        // times.
        if (alert.orari.isEmpty() && alerts.containsKey(programId)) {
            alert = alerts.get(programId);
        }
        // This replaces the saved entry, so the times and title follow the schedule loaded now.
        alerts.put(programId, alert);
        saveAlerts(context, alerts);

        ProgrammeNotificationObject next = getNextAiring(programId, alert, System.currentTimeMillis());
        if (next != null) {
            setAlarm(context, next);
        }
    }

    /**
     * Turns off the alerts of the program and removes the one that is set.
     */
    public static void cancelNotificationForProgramId(Context context, String programId) {
        HashMap<String, ProgramAlert> alerts = getAlerts(context);
        alerts.remove(programId);
        saveAlerts(context, alerts);

        // Only the program id is needed: it is the intent's data, which decides which
        // PendingIntent matches, while the extras do not.
        PendingIntent pendingIntent = getAlarmPendingIntent(context, new ProgrammeNotificationObject(programId, null, 0));
        getAlarmManager(context).cancel(pendingIntent);
        // The PendingIntent itself is cancelled too, so a later getBroadcast builds a new one.
        pendingIntent.cancel();
    }

    public static boolean thereIsNotificationSetForProgramId(Context context, String programId) {
        return getAlerts(context).containsKey(programId);
    }

    /**
     * The next airing of the program: from the loaded schedule, or else from the start times
     * kept with its alert. Null when neither knows the program, so no alert can fire.
     */
    public static ProgrammeNotificationObject programObjectForNextProgramWithId(Context context, String programId) {
        ProgramAlert alert = getProgramAlertFromPalinsesto(programId);
        // The loaded schedule wins. The saved entry is used only when the schedule has no times
        // for the program, and it may be null.
        if (alert.orari.isEmpty()) {
            alert = getAlerts(context).get(programId);
        }
        if (alert == null) {
            return null;
        }
        return getNextAiring(programId, alert, System.currentTimeMillis());
    }

    /**
     * Called by ProgramsAlertReceiver once the alert of an airing has been shown: sets the alert
     * of the airing after it, while the program's alerts are on.
     */
    static void scheduleFollowingNotification(Context context, String programId, long shownStartTime) {
        ProgramAlert alert = getAlerts(context).get(programId);
        if (alert == null) {
            return;
        }
        // shownStartTime is the start of the airing just announced, and getNextAiring returns only
        // later starts.
        ProgrammeNotificationObject next = getNextAiring(programId, alert, shownStartTime);
        if (next != null) {
            setAlarm(context, next);
        }
    }

    /**
     * The title and weekly start times of the program in the loaded schedule; no start times
     * when the schedule is not loaded or does not have the program.
     */
    private static ProgramAlert getProgramAlertFromPalinsesto(String programId) {
        ProgramAlert alert = new ProgramAlert();
        GarsatixPalinsestoResponse palinsesto = GarsatixApplication.getInstance().getGarsatixPalinsestoResponse();
        if (palinsesto == null || palinsesto.week == null) {
            return alert;
        }
        // Only the first seven days count; the index is the day stored with each time.
        for (int day = 0; day < palinsesto.week.size() && day < 7; day++) {
            GarsatixPalinsestoDay palinsestoDay = palinsesto.week.get(day);
            if (palinsestoDay == null || palinsestoDay.programs == null) {
                continue;
            }
            for (GarsatixPalinsestoProgram program : palinsestoDay.programs) {
                // Times must look like "9:30" or "21:00". Anything else is skipped, so the parsing
                // in getNextAiring meets no other format.
                if (programId.equals(program.id) && program.timeStart != null && program.timeStart.matches("\\d{1,2}:\\d{2}")) {
                    // When a program has several airings, the title of the last one found is kept.
                    alert.title = program.title;
                    alert.orari.add(day + " " + program.timeStart);
                }
            }
        }
        return alert;
    }

    /**
     * The first airing that starts after the given time, or null when the program has no start
     * times.
     */
    private static ProgrammeNotificationObject getNextAiring(String programId, ProgramAlert alert, long after) {
        ProgrammeNotificationObject next = null;
        for (String orario : alert.orari) {
            String[] dayAndTime = orario.split(" ");
            // "3 21:00" splits into "3" and "21:00", then into 21 and 0.
            String[] hourAndMinute = dayAndTime[1].split(":");

            // The start times are wall-clock times in the device's time zone.
            Calendar start = Calendar.getInstance();
            start.setTimeInMillis(after);
            // Days from the day of "after" (Monday 0) to the airing's day
            int today = (start.get(Calendar.DAY_OF_WEEK) + 5) % 7;
            // For example, with "after" on a Friday (4) and the airing on Tuesday (1): (1 - 4 + 7)
            // % 7 = 4 days ahead.
            start.add(Calendar.DAY_OF_MONTH, (Integer.parseInt(dayAndTime[0]) - today + 7) % 7);
            start.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hourAndMinute[0]));
            start.set(Calendar.MINUTE, Integer.parseInt(hourAndMinute[1]));
            start.set(Calendar.SECOND, 0);
            start.set(Calendar.MILLISECOND, 0);
            // An airing on the same day at or before "after" moves a week on. Using <= keeps an
            // airing that starts exactly at "after" from being chosen again.
            if (start.getTimeInMillis() <= after) {
                start.add(Calendar.DAY_OF_MONTH, 7);
            }

            // This keeps the earliest over all the times; when two times are equal, the first one
            // stays.
            if (next == null || start.getTimeInMillis() < next.startTime) {
                next = new ProgrammeNotificationObject(programId, alert.title, start.getTimeInMillis());
            }
        }
        return next;
    }

    /**
     * Sets the alarm of the airing, PREAVVISO before it starts; it replaces the one set for the
     * same program. An airing about to start gets its alert at once.
     */
    private static void setAlarm(Context context, ProgrammeNotificationObject airing) {
        PendingIntent pendingIntent = getAlarmPendingIntent(context, airing);
        // For an airing less than PREAVVISO away this time is already past, and AlarmManager fires
        // a past alarm at once.
        long alertTime = airing.startTime - PREAVVISO;
        AlarmManager alarmManager = getAlarmManager(context);
        // setWindow exists from Android 4.4; on older versions the alarm is set with set().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // RTC_WAKEUP means wall-clock time, and the device wakes for the alarm.
            alarmManager.setWindow(AlarmManager.RTC_WAKEUP, alertTime, ALARM_WINDOW, pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, alertTime, pendingIntent);
        }
    }

    /**
     * One PendingIntent per program (the program id is the intent's data), carrying the airing
     * in plain extras.
     */
    private static PendingIntent getAlarmPendingIntent(Context context, ProgrammeNotificationObject airing) {
        Intent intent = new Intent(context, ProgramsAlertReceiver.class);
        // The data makes each program's intent distinct for PendingIntent matching. One request
        // code (0) can then serve every program, and a new alarm replaces only that program's one.
        intent.setData(Uri.fromParts(ALERT_URI_SCHEME, airing.programId, null));
        intent.putExtra(EXTRA_PROGRAM_ID, airing.programId);
        intent.putExtra(EXTRA_PROGRAM_TITLE, airing.title);
        intent.putExtra(EXTRA_START_TIME, airing.startTime);
        // FLAG_UPDATE_CURRENT puts the new airing's extras into the program's existing
        // PendingIntent.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getBroadcast(context, 0, intent, flags);
    }

    private static AlarmManager getAlarmManager(Context context) {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    private static HashMap<String, ProgramAlert> getAlerts(Context context) {
        String json = getPreferences(context).getString(PROGRAMS_ALERTS, null);
        if (json == null) {
            return new HashMap<>();
        }
        return new Gson().fromJson(json, new TypeToken<HashMap<String, ProgramAlert>>() {
        }.getType());
    }

    private static void saveAlerts(Context context, HashMap<String, ProgramAlert> alerts) {
        // apply() writes in the background but updates the in-memory preferences at once, so the
        // next getAlerts sees the change.
        getPreferences(context).edit().putString(PROGRAMS_ALERTS, new Gson().toJson(alerts)).apply();
    }

    private static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
