/*
 * Shared base for the app's activities that ties each screen's lifecycle to analytics, two
 * RoboSpice managers, the event bus, a car-media broadcast receiver and update dialogs. onCreate
 * builds the receiver and the managers, onStart registers and starts them, and onStop stops and
 * unregisters them. Each onResume reports a first run of a new app version, shows any pending
 * update, registers on the bus and asks for a login. A successful login leads to a Google
 * advertising-id lookup, and that id and the device id are written to the Parse installation and
 * user. Push opens are detected by a from_push intent extra, which onPause clears.
 */
package it.garsatix.radiodeejay.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.appevents.AppEventsLogger;
import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.PendingRequestListener;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.webtrekk.android.tracking.Webtrekk;

import it.garsatix.radiodeejay.GarsatixApplication;
import it.garsatix.radiodeejay.bus.GarsatixBusProvider;
import it.garsatix.radiodeejay.krux.KruxUtils;
import it.garsatix.radiodeejay.models.updates.Update;
import it.garsatix.radiodeejay.player.PlayerController;
import it.garsatix.radiodeejay.services.GoogleAdId.GoogleAdIdTask;
import it.garsatix.radiodeejay.services.GoogleAdId.GoogleAdIdTask.GoogleAdIdListener;
import it.garsatix.radiodeejay.spice.requests.LoginRequest;
import it.garsatix.radiodeejay.spice.services.LocalSpiceService;
import it.garsatix.radiodeejay.spice.services.UncachedSpiceService;
import it.garsatix.radiodeejay.utils.AppRater;
import it.garsatix.radiodeejay.webtrekk.WebTrekkUtils;
import it.synesthesia.handroix.activities.HdxBaseActivity;

public class BaseActivity extends HdxBaseActivity {

    /**
     * Preferences key holding the versionCode last reported to AdWords; onResume compares the
     * installed versionCode against it.
     */
    private static final String LAST_RECORDED_VERSION_KEY = "last_recorded_app_version";
    public static final String PARSE_IDFA_KEY = "idfa";
    public static final String PARSE_UUID_KEY = "uuid";
    /**
     * Subclasses can set this to false to suppress update dialogs, both the one from onResume and
     * those from the application's updates listener.
     */
    protected boolean showUpdatePopup = true;
    /**
     * Matches the car media status broadcast that autoReceiver handles; it is registered in
     * onStart and unregistered in onStop.
     */
    protected IntentFilter autoFilter = new IntentFilter("com.google.android.gms.car.media.STATUS");
    protected SpiceManager mLocalSpiceManager;
    protected SpiceManager mUncachedSpiceManager;
    protected BroadcastReceiver autoReceiver;

    public static final int PREROLL_REQUEST = 3;
    protected boolean backFromPreroll = false;

    /**
     * A dialog appears only when popups are enabled for this activity and an update exists; a null
     * update, such as getUpdateToShowInDialog may return, is ignored.
     */
    private void showUpdateDialog(Update u) {
        if (showUpdatePopup) {
            if (u != null) {
                AppRater.showUpdateDialog(this, u);
            }
        }
    }

    protected boolean checkIfBackFromPreroll() {
        return backFromPreroll;
    }

    /**
     * Runs only while the application has no login JSON. It first attaches a listener to a login
     * already pending under this activity's hashCode, and if none is pending the listener's
     * onRequestNotFound starts one. After a success sets loginJson, later resumes skip this.
     */
    public void enqueLoginRequest() {
        if (TextUtils.isEmpty(GarsatixApplication.getInstance().loginJson)) {
            mUncachedSpiceManager.addListenerIfPending(String.class, this.hashCode(), new LoginRequestListener());
        }
    }


    /**
     * On success it stores the JSON app-wide, then asks for the Google advertising id and copies
     * that id and the device id onto Parse records that lack either value. Failures are ignored.
     */
    private class LoginRequestListener implements PendingRequestListener<String>
    {
        @Override
        public void onRequestSuccess(final String loginJson) {
            GarsatixApplication.getInstance().loginJson = loginJson;
            final String uuid = GarsatixApplication.getInstance().deviceId;
            GoogleAdIdTask gIdTask = new GoogleAdIdTask();
            gIdTask.setListener(new GoogleAdIdListener() {
                @Override
                public void onReceive(String adId) {
                    // An empty ad id leaves every Parse record untouched.
                    if (!TextUtils.isEmpty(adId)) {
                        final ParseInstallation installation = ParseInstallation.getCurrentInstallation();

                        // Both keys are written together when either one is missing from the
                        // installation.
                        if (TextUtils.isEmpty(installation.getString(PARSE_IDFA_KEY))
                                ||
                                TextUtils.isEmpty(installation.getString(PARSE_UUID_KEY))
                                ) {
                            installation.put(PARSE_IDFA_KEY, adId);
                            installation.put(PARSE_UUID_KEY, uuid);
                            installation.saveInBackground(new SaveCallback() {
                                @Override
                                public void done(ParseException e) {
                                    // On a failed save both keys are removed from the local
                                    // installation, so the empty-key check above passes again on a
                                    // later login; the user is updated either way.
                                    if (e != null) {
                                        Log.i("PARSELOG", e.getMessage());
                                        installation.remove(PARSE_UUID_KEY);
                                        installation.remove(PARSE_IDFA_KEY);
                                    }
                                    // saveEventually queues the user save instead of sending it
                                    // now; any exception from fetching or updating the user is
                                    // discarded here.
                                    try {
                                        ParseUser user = ParseUser.getCurrentUser();
                                        user.put(PARSE_IDFA_KEY, adId);
                                        user.put(PARSE_UUID_KEY, uuid);
                                        user.saveEventually();
                                    }
                                    catch (Exception ee) {

                                    }
                                }
                            });
                        }
                        else {
                            // Reached when the installation already holds both keys; the user, if
                            // there is one (getCurrentUser may give none, as above), is then
                            // filled in only if it lacks one of them.
                            ParseUser user = ParseUser.getCurrentUser();
                            if (user != null && (TextUtils.isEmpty(user.getString(PARSE_IDFA_KEY))
                                    ||
                                    TextUtils.isEmpty(user.getString(PARSE_UUID_KEY))
                                    )) {
                                user.put(PARSE_IDFA_KEY, adId);
                                user.put(PARSE_UUID_KEY, uuid);
                                user.saveInBackground();
                            }
                        }
                    }
                }
            });
            gIdTask.getGoogleAdId(BaseActivity.this.getApplicationContext());
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {
        }

        @Override
        public void onRequestNotFound() {
            // No pending login for this key: start one with an always-expired cache duration,
            // under the activity's hashCode that enqueLoginRequest looks for.
            LoginRequest req = new LoginRequest();
            mUncachedSpiceManager.execute(req, BaseActivity.this.hashCode(), DurationInMillis.ALWAYS_EXPIRED, new LoginRequestListener());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Handles each car media status broadcast while registered, between onStart and onStop.
        // The player is told the app went to background, and a media_connected status is also
        // tracked as an auto start.
        autoReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                PlayerController.appGoesBkg(getApplicationContext());
                String action = intent.getStringExtra("media_connection_status");
                if ("media_connected".equals(action)) {
                    WebTrekkUtils.trackAction(context, WebTrekkUtils.getStartAuto(context));
                }
            }
        };
        // The managers are created here but started in onStart and stopped in onStop; the uncached
        // one carries the login request.
        mLocalSpiceManager = new SpiceManager(LocalSpiceService.class);
        mUncachedSpiceManager = new SpiceManager(UncachedSpiceService.class);

        // Covers launches from a notification, while onNewIntent covers a running activity that
        // receives one.
        trackOpenFromPushIfNecesary(getApplicationContext(), getIntent());

        // Updates pushed later by the application pass through the same showUpdatePopup and null
        // checks as the one shown in onResume.
        GarsatixApplication.getInstance().setUpdatesListener(new GarsatixApplication.UpdatesListener() {
            @Override
            public void onUpdatesListener(Update updateMsg) {
                showUpdateDialog(updateMsg);
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        trackOpenFromPushIfNecesary(getApplicationContext(), intent);
    }

    @Override
    public void onPause() {
        // Dropping from_push means the Krux check in onResume reports a resume as coming from a
        // push only the first time after the push opened the screen.
        if (getIntent().getExtras() != null) {
            Intent i = getIntent();
            i.removeExtra("from_push");
            setIntent(i);
        }
        AppEventsLogger.deactivateApp(this);
        // Mirrors the bus registration in onResume.
        GarsatixBusProvider.getBus().unregister(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // checkAppIsInBackground is read before setAppIsForeground is called below, so this runs
        // only when coming back from background.
        if (GarsatixApplication.getInstance().checkAppIsInBackground()) {
            if (getIntent().getExtras() != null) {
                KruxUtils.trackAppResume(getApplicationContext(), getIntent().getExtras().containsKey("from_push"));
            }
        }
        GarsatixApplication.getInstance().setAppIsForeground();
        showUpdateDialog(GarsatixApplication.getInstance().getUpdateToShowInDialog());
        AppEventsLogger.activateApp(this);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Example: on a first run nothing is stored, so -1 is read; a versionCode of 42 exceeds
        // it, the conversion is reported and 42 is stored. Later resumes read 42 and skip this
        // until a build with a higher versionCode is installed.
        int lastRecordedVersion = -1;
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            int versionCode = packageInfo.versionCode;

            lastRecordedVersion = prefs.getInt(LAST_RECORDED_VERSION_KEY, -1);

            if (versionCode > lastRecordedVersion) {
                Context contex = getApplicationContext();
                String conversionId = "YOUR_ADWORDS_CONVERSION_ID";
                // A non-empty id from remote config takes the place of the default literal.
                if (!TextUtils.isEmpty(GarsatixApplication.getInstance().getRemoteConfig().getAdWordsConversionId()))
                    conversionId = GarsatixApplication.getInstance().getRemoteConfig().getAdWordsConversionId();
                AdWordsConversionReporter.reportWithConversionId(contex,
                        conversionId,
                        "RadioGarsatix-Android",
                        "0",
                        true);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt(LAST_RECORDED_VERSION_KEY, versionCode);
                // commit writes synchronously, so the new version is stored before this method
                // continues.
                editor.commit();
            }
        } catch (PackageManager.NameNotFoundException ex) {
            // When the package lookup fails, nothing is reported or stored on this resume.
            Log.w("MyApp", ex.getMessage());
        }
        GarsatixBusProvider.getBus().register(this);
        PlayerController.getInfo(this);

        // The uncached manager that the login uses was started in onStart, which always precedes
        // onResume.
        enqueLoginRequest();

    }

    @Override
    public void onStart() {
        // Called before super.onStart, paired with activityStop in onStop.
        Webtrekk.activityStart(this);
        super.onStart();
        // Car status broadcasts are handled only between this registration and the unregister call
        // in onStop.
        registerReceiver(autoReceiver, autoFilter);
        // Each manager is started only when not already running, and onStop asks only a running
        // one to stop.
        if (!mLocalSpiceManager.isStarted()) {
            mLocalSpiceManager.start(this);
        }
        if (!mUncachedSpiceManager.isStarted()) {
            mUncachedSpiceManager.start(this);
        }
        GarsatixApplication.getInstance().onNewActivityStart(this);
    }

    @Override
    public void onStop() {

        if (mLocalSpiceManager.isStarted()) {
            mLocalSpiceManager.shouldStop();
        }

        if (mUncachedSpiceManager.isStarted()) {
            mUncachedSpiceManager.shouldStop();
        }

        // Pairs with registerReceiver in onStart.
        unregisterReceiver(autoReceiver);
        Webtrekk.activityStop(this);
        super.onStop();
    }

    /**
     * Reports an app open to Krux only when the intent carries from_push and the app is not
     * flagged as in background; onResume handles the resume-from-background case.
     */
    protected void trackOpenFromPushIfNecesary(Context appContext, Intent i) {
        if (i.getExtras() != null) {
            if (i.getExtras().containsKey("from_push") && !GarsatixApplication.getInstance().checkAppIsInBackground()) {
                KruxUtils.trackAppOpen(appContext, true);
            }
        }
    }
}
