package it.garsatix.radiodeejay.utils;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import it.garsatix.radiodeejay.GarsatixApplication;
import it.garsatix.radiodeejay.activities.EnablePushNotificationActivity;

/**
 * Reminds the user, at launch, to turn on push notifications when they are off in the app or in
 * the system, at most as many times as the remote config allows.
 */
public class PushEnableReminder {

    public static final String PUSH_REMINDER_COUNT = "push_reminder_count";

    /**
     * Opens EnablePushNotificationActivity when push notifications are off (in the app settings
     * or for the system) and fewer reminders than RemoteConfigItem.getNotificationsReminderMaxCount()
     * were shown; counts the reminder. Returns true when the reminder was shown.
     */
    public static boolean showPushEnablerIfNeeded(Activity activity) {
        // Both the in-app setting and the system permission must be on; either one off counts as
        // disabled.
        boolean pushEnabled = Utilities.getPreferencePushNotification(activity) && checkIfPushAreSystemEnabled(activity);
        if (pushEnabled) {
            return false;
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // The count persists across launches, and nothing in this class resets it.
        int shown = preferences.getInt(PUSH_REMINDER_COUNT, 0);
        int maxCount = GarsatixApplication.getInstance().getRemoteConfig().getNotificationsReminderMaxCount();
        // A maximum of 0 or less means the reminder never shows.
        if (shown >= maxCount) {
            return false;
        }
        // The reminder is counted before the activity starts, so each one shown uses up one of the
        // allowed times.
        preferences.edit().putInt(PUSH_REMINDER_COUNT, shown + 1).apply();
        activity.startActivity(new Intent(activity, EnablePushNotificationActivity.class));
        return true;
    }

    /**
     * Whether the system lets this app show notifications. Android asks this only from 7.0 on;
     * before, notifications count as allowed.
     */
    public static boolean checkIfPushAreSystemEnabled(Context context) {
        // areNotificationsEnabled exists from Android 7.0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            return manager.areNotificationsEnabled();
        }
        return true;
    }
}
