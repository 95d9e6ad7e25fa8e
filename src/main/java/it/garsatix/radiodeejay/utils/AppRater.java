package it.garsatix.radiodeejay.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import it.garsatix.radiodeejay.GarsatixApplication;
import it.garsatix.radiodeejay.R;
import it.garsatix.radiodeejay.models.updates.Update;

/**
 * The two launch popups: the invitation to rate the app on the Play Store, after a number of
 * launches given by the remote config, and the invitation to install a new version.
 */
public class AppRater {

    public static final String LAUNCH_COUNT = "apprater_launch_count";
    public static final String DONT_SHOW_AGAIN = "apprater_dont_show_again";

    /**
     * Id of the update whose dialog was shown in this run of the app: BaseActivity offers the
     * same update from the updates listener and again from onResume.
     */
    private static String sShownUpdateId;

    /**
     * Counts a launch. When the count reaches RemoteConfigItem.getRatingPopupLaunches() (0 turns
     * the popup off) and the user has neither rated nor refused, shows the rating dialog and
     * starts counting again. Returns true when the dialog was shown.
     */
    public static boolean appLaunched(Activity activity) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        int launches = GarsatixApplication.getInstance().getRemoteConfig().getRatingPopupLaunches();
        // Checked before counting, so launches are not counted while the popup is off or refused.
        if (launches <= 0 || preferences.getBoolean(DONT_SHOW_AGAIN, false)) {
            return false;
        }
        int count = preferences.getInt(LAUNCH_COUNT, 0) + 1;
        // With 5: launches 1 to 4 store 1 to 4, and the fifth shows the dialog and stores 0.
        if (count < launches) {
            preferences.edit().putInt(LAUNCH_COUNT, count).apply();
            return false;
        }
        // Reset before showing, so "later" lets a full count pass before the next dialog.
        preferences.edit().putInt(LAUNCH_COUNT, 0).apply();
        showRateDialog(activity, preferences);
        return true;
    }

    private static void showRateDialog(final Activity activity, final SharedPreferences preferences) {
        String appName = activity.getString(R.string.app_name);
        newDialogBuilder(activity)
                .setTitle(activity.getString(R.string.rate_title, appName))
                .setMessage(activity.getString(R.string.rate_message, appName))
                .setIcon(R.drawable.ic_launcher)
                .setPositiveButton(R.string.rate_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Rating and refusing both stop the popup for good. Only "later" (the
                        // neutral button) lets it come back.
                        preferences.edit().putBoolean(DONT_SHOW_AGAIN, true).apply();
                        openStorePage(activity);
                    }
                })
                .setNeutralButton(R.string.rate_later, null)
                .setNegativeButton(R.string.rate_never, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        preferences.edit().putBoolean(DONT_SHOW_AGAIN, true).apply();
                    }
                })
                .show();
    }

    /**
     * Shows the dialog of the update, once per run of the app and only while the update is
     * still active with the counts saved on this device; each showing is counted and saved
     * (UpdatesManager), so the update stops being offered after its allowed showings. The update
     * button opens the update's URL, or this app's store page when it has none.
     */
    public static void showUpdateDialog(final Activity activity, Update update) {
        // Compares the incoming update's id with the one already shown in this run.
        if (activity.isFinishing() || (sShownUpdateId != null && sShownUpdateId.equals(update.getUpdateId()))) {
            return;
        }
        // Works on the saved copy, which carries this device's showing count.
        final Update saved = UpdatesManager.getUpdate(activity, update);
        if (!saved.checkIfActive()) {
            return;
        }
        // Marked and counted before the dialog is built, so the showing counts even if the user
        // never taps a button.
        sShownUpdateId = saved.getUpdateId();
        saved.addImpression();
        UpdatesManager.saveUpdate(activity, saved);

        newDialogBuilder(activity)
                .setTitle(saved.getTitle())
                .setMessage(saved.getMessage())
                .setIcon(R.drawable.ic_launcher)
                .setPositiveButton(R.string.update_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A null or empty URL falls back to this app's store page.
                        if (TextUtils.isEmpty(saved.getUrl())) {
                            openStorePage(activity);
                        } else {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(saved.getUrl())));
                        }
                    }
                })
                .setNegativeButton(R.string.rate_later, null)
                .show();
    }

    /**
     * The dialog style of the app from Lollipop on, the default theme before (as in the settings
     * screen).
     */
    private static AlertDialog.Builder newDialogBuilder(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return new AlertDialog.Builder(context, R.style.UpdateDialogStyle);
        }
        return new AlertDialog.Builder(context);
    }

    /**
     * This app's page in the Play Store app, or on its web site when the app is missing.
     */
    private static void openStorePage(Context context) {
        String packageName = context.getPackageName();
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}
