/*
 * Handles each program-alert alarm broadcast. It reads the program id, title and start time that
 * ProgramsAlertUtils put in the extras, posts a notification that opens the live radio section,
 * and then has ProgramsAlertUtils set the alarm for the program's following airing. The
 * notification id and its tap PendingIntent both use the hash of the program id. Because of this,
 * a later alert for the same program replaces the earlier one instead of stacking.
 */
package it.garsatix.radiodeejay.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import it.garsatix.radiodeejay.R;
import it.garsatix.radiodeejay.activities.FirstLevelActivity;

import java.util.Date;

/**
 * Receives the alarm set by ProgramsAlertUtils a few minutes before a program starts: shows the
 * notification, which opens the live radio, and sets the alarm of the program's following
 * airing. Declared in the manifest (not exported).
 */
public class ProgramsAlertReceiver extends BroadcastReceiver {

    public static final String CHANNEL_ID = "programs_alerts";

    @Override
    public void onReceive(Context context, Intent intent) {
        String programId = intent.getStringExtra(ProgramsAlertUtils.EXTRA_PROGRAM_ID);
        String title = intent.getStringExtra(ProgramsAlertUtils.EXTRA_PROGRAM_TITLE);
        // Defaults to 0 when the extra is missing, and that value is used both for the time shown
        // and as the base for the next airing.
        long startTime = intent.getLongExtra(ProgramsAlertUtils.EXTRA_START_TIME, 0);

        showNotification(context, programId, title, startTime);
        // Runs after the notification is posted. Passing the shown start time makes the next
        // airing strictly later than this one, so the same airing is not set again. It sets
        // nothing once the program's alerts have been turned off.
        ProgramsAlertUtils.scheduleFollowingNotification(context, programId, startTime);
    }

    /**
     * One notification per program: the program title, and its start time.
     */
    private void showNotification(Context context, String programId, String title, long startTime) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent onAir = new Intent(context, FirstLevelActivity.class);
        // Sends the home activity to the ON_AIR section through the "fragment_id" extra.
        FragmentResolver.Type.writeToIntent(onAir, FragmentResolver.Type.ON_AIR);
        // NEW_TASK is needed because a receiver's context is not an activity; CLEAR_TOP with
        // SINGLE_TOP reuses a FirstLevelActivity already in the task instead of stacking another.
        onAir.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        // The program id's hash is the request code, because the intents of different programs
        // compare equal otherwise; with FLAG_UPDATE_CURRENT, a repeat alert for the same program
        // updates its existing PendingIntent.
        PendingIntent contentIntent = PendingIntent.getActivity(context, programId.hashCode(), onAir, flags);

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Runs on every alert; creating a channel whose id already exists keeps the settings
            // the user chose for it.
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.program_alert_channel), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setContentText(context.getString(R.string.program_alert_text, DateUtilities.convertDateToString(new Date(startTime), "HH:mm")))
                .setContentIntent(contentIntent)
                .setAutoCancel(true);

        // Uses the same hash as the request code, so each program has at most one alert
        // notification visible.
        notificationManager.notify(programId.hashCode(), builder.getNotification());
    }
}
