/*
 * Holds the state the screens share and starts the libraries once per process. onCreate must run
 * first: it sets the static instance, the main-thread handler and the remote config (stored copy,
 * or the bundled asset) before the libraries read their keys from it. Network work runs on bare
 * threads through inBackground, and each result is posted to mHandler, so the fields those
 * requests fill are written on the main thread. The offline download queue is served one item at a
 * time: startNextDownload launches the service, and its local "ended" broadcast calls
 * onDownloadEnded, which starts the next item.
 */
package it.garsatix.radiodeejay;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;

import com.facebook.FacebookSdk;
import com.google.gson.Gson;
import com.krux.androidsdk.aggregator.KruxEventAggregator;
import com.krux.androidsdk.aggregator.KruxSegments;
import com.parse.Parse;
import com.webtrekk.android.tracking.Webtrekk;

import it.garsatix.radiodeejay.activities.BaseActivity;
import it.garsatix.radiodeejay.db.OrmHelper;
import it.garsatix.radiodeejay.models.garsatix.FavAudio;
import it.garsatix.radiodeejay.models.garsatix.GarsatixNews;
import it.garsatix.radiodeejay.models.garsatix.GarsatixPalinsestoDay;
import it.garsatix.radiodeejay.models.garsatix.GarsatixPalinsestoProgram;
import it.garsatix.radiodeejay.models.garsatix.GarsatixWebradio;
import it.garsatix.radiodeejay.models.garsatix.responses.GarsatixNewsResponse;
import it.garsatix.radiodeejay.models.garsatix.responses.GarsatixPalinsestoResponse;
import it.garsatix.radiodeejay.models.remoteConfig.RemoteConfigItem;
import it.garsatix.radiodeejay.models.remoteConfig.RemoteConfigResponse;
import it.garsatix.radiodeejay.models.updates.Update;
import it.garsatix.radiodeejay.models.updates.UpdatesResponse;
import it.garsatix.radiodeejay.services.BackgroundDownloaderService;
import it.garsatix.radiodeejay.services.GoogleAdId.GoogleAdIdTask;
import it.garsatix.radiodeejay.spice.requests.NewsRequest;
import it.garsatix.radiodeejay.spice.retrofit.GarsatixApiInterface;
import it.garsatix.radiodeejay.spice.retrofit.RemoteConfigInterface;
import it.garsatix.radiodeejay.spice.retrofit.RemoteUpdateInterface;
import it.garsatix.radiodeejay.utils.PrerollManager;
import it.garsatix.radiodeejay.utils.RemoteConfigManager;
import it.garsatix.radiodeejay.utils.UpdatesManager;
import it.garsatix.radiodeejay.utils.Utilities;
import it.garsatix.radiodeejay.webtrekk.WebTrekkUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import retrofit.RestAdapter;
import retrofit.client.Response;

/**
 * The application: the state that the screens share (remote config, schedule, news badge, player
 * preroll, downloads) and the start-up of the libraries.
 */
public class GarsatixApplication extends Application {

    /**
     * Preference key for the date string of the last news item seen; updateNewsBadge compares news
     * dates to it as text.
     */
    private static final String LAST_NEWS_TIMESTAMP = "last_news_timestamp";
    /**
     * Preference key for the listen-later offline saving switch, which reads as false until set.
     */
    private static final String SAVE_LISTEN_LATER = "save_listen_later";
    /**
     * Section of the schedule
     */
    public static final String PALINSESTO_SECTION = "radio";

    /**
     * Set at the start of onCreate; null before that, so the static getters below need the
     * application to be created.
     */
    private static GarsatixApplication instance;
    /**
     * Written by the Google ad id task's listener once the id arrives; until then it holds its
     * initial value.
     */
    private static String idfa;
    /**
     * Holds -1 until setAdvExposureCap stores another value.
     */
    private static int advExposureCap = -1;
    private static final AtomicInteger nextViewId = new AtomicInteger(1);

    public String loginJson;
    public String deviceId;

    /**
     * Main-looper handler through which every background request hands its result back.
     */
    private Handler mHandler;
    /**
     * Swapped on the main thread when a fetched config arrives; the previous one stays if the
     * fetch fails.
     */
    private RemoteConfigItem mRemoteConfig;
    private PrerollManager mPrerollManager;
    /**
     * Activities started and not yet stopped; when it drops to 0 the app counts as in the
     * background.
     */
    private int mStartedActivities;
    /**
     * Set when the last activity stops and cleared only by setAppIsForeground, not by an activity
     * starting.
     */
    private boolean mInBackground;
    /**
     * Reset when the app goes to the background, so trackApplicationStart fires again on return.
     */
    private boolean mStartTracked;
    private boolean mAutoplayDone;
    /**
     * Count of unseen news, written by updateNewsBadge's posted result and zeroed by
     * setLastNewsTimestamp.
     */
    private int mNewsBadge;
    private String mKruxSegments = "";
    private GarsatixWebradio mLastWebradio;

    private UpdatesListener mUpdatesListener;
    /**
     * First active update from the last fetch, kept until getUpdateToShowInDialog takes it.
     */
    private Update mUpdateToShow;

    private GarsatixPalinsestoResponse mGarsatixPalinsestoResponse;
    private PalinsestoLoaderListener mPalinsestoLoaderListener;
    /**
     * True while a schedule request is in flight; blocks a second one, even a forced one.
     */
    private boolean mPalinsestoLoading;
    /**
     * Parse and Krux can be initialized only once, so these flags keep later configs from
     * initializing them again.
     */
    private boolean mParseInitialized;
    private boolean mKruxInitialized;

    /**
     * FIFO of items waiting for the offline download; items are taken from the head by
     * startNextDownload.
     */
    private final LinkedList<FavAudio> mDownloadQueue = new LinkedList<>();
    /**
     * Item the download service is working on; null when idle, and startNextDownload starts
     * nothing while it is set.
     */
    private FavAudio mCurrentDownload;
    private BackgroudDownloadListener mBackgroundDownloadListener;

    /**
     * Called on the main thread when the fetched updates contain an active one and a listener is
     * set at that moment.
     */
    public interface UpdatesListener {
        void onUpdatesListener(Update update);
    }

    /**
     * Receives null when the load fails; the previously loaded schedule, if any, is kept.
     */
    public interface PalinsestoLoaderListener {
        void onPalinsestoLoaderLoaded(GarsatixPalinsestoResponse response);
    }

    /**
     * Told when listen-later saving is switched, and when a finished download is found on disk.
     */
    public interface BackgroudDownloadListener {
        void onDownloadServiceToggled(boolean isOn);

        void onNewDownloadSuccess();
    }

    /**
     * Null until onCreate has run.
     */
    public static GarsatixApplication getInstance() {
        return instance;
    }

    public static OrmHelper getOrmHelper() {
        return OrmHelper.getInstance(instance);
    }

    /**
     * The Google advertising id, empty until it is known
     */
    public static String getIdfa() {
        return idfa;
    }

    public static int getAdvExposureCap() {
        return advExposureCap;
    }

    public static void setAdvExposureCap(int cap) {
        advExposureCap = cap;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so that anything later in onCreate that reaches the static getters finds the
        // application.
        instance = this;
        mHandler = new Handler(Looper.getMainLooper());
        deviceId = Utilities.getDeviceId(this);

        // Runs before the read below, so the read sees whatever this step leaves.
        RemoteConfigManager.deleteRemoteConfigIfNeeded(this);
        mRemoteConfig = RemoteConfigManager.getRemoteConfigItem(this);
        // A config without advertising units is treated as missing, and the asset shipped with the
        // app replaces it.
        if (mRemoteConfig.getAdvertisingUnits() == null) {
            mRemoteConfig = readDefaultRemoteConfig();
        }
        mPrerollManager = new PrerollManager();

        // Only start and stop matter here: they keep the started-activity count that drives the
        // background flag.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                mStartedActivities++;
            }

            @Override
            public void onActivityStopped(Activity activity) {
                mStartedActivities--;
                if (mStartedActivities == 0) {
                    mInBackground = true;
                    mStartTracked = false;
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });

        LocalBroadcastManager.getInstance(this).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing status extra reads as 0; only the ended status advances the queue.
                if (intent.getIntExtra(BackgroundDownloaderService.EXTENDED_DATA_STATUS, 0) == BackgroundDownloaderService.EXTENDED_DATA_STATUS_ENDED) {
                    onDownloadEnded();
                }
            }
        }, new IntentFilter(BackgroundDownloaderService.BROADCAST_ACTION));

        // Comes after mRemoteConfig is set, because the Parse, Webtrekk and Krux keys are read
        // from it.
        initLibraries();
        // The three requests run on separate threads and may finish in any order; each posts its
        // own result.
        fetchRemoteConfig();
        fetchUpdates();
        loadPalinsestoRequest(false);

        GoogleAdIdTask adIdTask = new GoogleAdIdTask();
        adIdTask.setListener(new GoogleAdIdTask.GoogleAdIdListener() {
            @Override
            public void onReceive(String adId) {
                idfa = adId;
            }
        });
        // The id arrives later through the listener; until then getIdfa keeps its initial value.
        adIdTask.getGoogleAdId(this);
    }

    /**
     * The config that ships with the app, until one is fetched
     */
    private RemoteConfigItem readDefaultRemoteConfig() {
        try {
            // A missing or unreadable asset throws IllegalStateException, which fails onCreate.
            return new Gson().fromJson(new InputStreamReader(getAssets().open("remote_config.json"), "UTF-8"), RemoteConfigItem.class);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Parse starts with the first config that names its server
     */
    private void initParse(RemoteConfigItem config) {
        // Only the first config that names a Parse server initializes it; later configs with other
        // values change nothing.
        if (!mParseInitialized && config.getParseServer() != null) {
            mParseInitialized = true;
            Parse.initialize(new Parse.Configuration.Builder(this)
                    .applicationId(config.getParseAppId())
                    .clientKey(config.getParseClientKey())
                    .server(config.getParseServer())
                    .build());
        }
    }

    /**
     * Parse, Webtrekk, Facebook and Krux, with the keys of the remote config (again for Parse,
     * Webtrekk and Krux when the config is fetched)
     */
    private void initLibraries() {
        initParse(mRemoteConfig);
        initTrackers(mRemoteConfig);
        FacebookSdk.sdkInitialize(this);
    }

    /**
     * Webtrekk with the config's server, and Krux with the first config that names its key
     */
    private void initTrackers(RemoteConfigItem config) {
        // Webtrekk's server and id are set on every call, so a fetched config replaces the bundled
        // values; Krux is initialized once.
        Webtrekk.setServerUrl(config.getWebtrekkURL());
        Webtrekk.setTrackId(config.getWebtrekkId());
        if (!mKruxInitialized && config.getKruxConfig().getKey() != null) {
            mKruxInitialized = true;
            KruxEventAggregator.initialize(this, config.getKruxConfig().getKey(), new KruxSegments() {
                @Override
                public void getSegments(String segments) {
                    // Krux hands its segment string back through this callback; until then
                    // getKruxSegments returns an empty string.
                    mKruxSegments = segments;
                }
            }, false);
        }
    }

    /**
     * Runs on a worker thread; the result comes back on the main thread
     */
    private void inBackground(final Runnable work) {
        // Starts a new thread per call with no pool; the work must post its own result to
        // mHandler.
        new Thread(work).start();
    }

    private void fetchRemoteConfig() {
        inBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    // Synchronous Retrofit call, which is why it runs on the worker thread.
                    final RemoteConfigResponse response = new RestAdapter.Builder().setEndpoint(Environment.remoteConfig()).build()
                            .create(RemoteConfigInterface.class).getRemoteConfig();
                    // A response without a config is ignored and the current config stays.
                    if (response != null && response.config != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Stored first so the next launch reads it, then made current,
                                // then Parse and the trackers are given its keys.
                                RemoteConfigManager.saveRemoteConfig(GarsatixApplication.this, response.config);
                                mRemoteConfig = response.config;
                                initParse(mRemoteConfig);
                                initTrackers(mRemoteConfig);
                            }
                        });
                    }
                } catch (Exception e) {
                    // Failure is only logged; nothing retries until the next launch.
                    e.printStackTrace();
                }
            }
        });
    }

    private void fetchUpdates() {
        inBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    final UpdatesResponse response = new RestAdapter.Builder().setEndpoint(Environment.remoteUpdate()).build()
                            .create(RemoteUpdateInterface.class).getUpdates();
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Only the first active update is kept; if no listener is set it waits
                            // for getUpdateToShowInDialog.
                            ArrayList<Update> active = UpdatesManager.getActiveUpdates(GarsatixApplication.this, response.updates);
                            if (!active.isEmpty()) {
                                mUpdateToShow = active.get(0);
                                if (mUpdatesListener != null) {
                                    mUpdatesListener.onUpdatesListener(mUpdateToShow);
                                }
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Never null: an empty config until one is fetched
     */
    public RemoteConfigItem getRemoteConfig() {
        return mRemoteConfig;
    }

    public PrerollManager getPrerollManager() {
        return mPrerollManager;
    }

    public void resetNotifications() {
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancelAll();
    }

    /**
     * Tracks the start once per launch or return from the background
     */
    public void trackApplicationStart(Context context, Map<String, String> params) {
        // Fires once per launch and once per return from the background, since the stop callback
        // clears the flag.
        if (!mStartTracked) {
            mStartTracked = true;
            WebTrekkUtils.trackAction(context, WebTrekkUtils.getStartApplication(context), params);
        }
    }

    /**
     * Counts the news newer than the last one seen
     */
    public void updateNewsBadge() {
        // Read on the calling thread before the worker starts; with no stored value every
        // non-empty date compares greater than the empty string, so every dated item counts.
        final String last = PreferenceManager.getDefaultSharedPreferences(this).getString(LAST_NEWS_TIMESTAMP, "");
        inBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    GarsatixNewsResponse response = new NewsRequest(0, false).loadDataFromNetwork();
                    int count = 0;
                    for (GarsatixNews news : response.news) {
                        // The dates are compared as text, so the count is right only when both
                        // sides use the same sortable format; items with no date never count.
                        if (!TextUtils.isEmpty(news.date) && news.date.compareTo(last) > 0) {
                            count++;
                        }
                    }
                    final int badge = count;
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Written on the main thread through the handler; a failed request
                            // leaves the old count.
                            mNewsBadge = badge;
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public int getNewsBadge() {
        return mNewsBadge;
    }

    public void setLastNewsTimestamp(Context context, String date) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(LAST_NEWS_TIMESTAMP, date).apply();
        // The badge is zeroed at once, without a new request.
        mNewsBadge = 0;
    }

    public boolean checkAppIsInBackground() {
        return mInBackground;
    }

    public void setAppIsForeground() {
        mInBackground = false;
    }

    public void onNewActivityStart(BaseActivity activity) {
        mPrerollManager.setActivity(activity);
    }

    public void onPrerollViewed(BaseActivity activity) {
        mPrerollManager.onResult(activity);
    }

    /**
     * The announced update, once
     */
    public Update getUpdateToShowInDialog() {
        // Returns the update once and then null, so the dialog is shown at most once per fetched
        // update.
        Update update = mUpdateToShow;
        mUpdateToShow = null;
        return update;
    }

    public void setUpdatesListener(UpdatesListener listener) {
        mUpdatesListener = listener;
    }

    public GarsatixPalinsestoResponse getGarsatixPalinsestoResponse() {
        return mGarsatixPalinsestoResponse;
    }

    public void setPalinsestoLoaderListener(PalinsestoLoaderListener listener) {
        mPalinsestoLoaderListener = listener;
    }

    /**
     * Loads the week's schedule, unless it is loaded or loading and force is false
     */
    public void loadPalinsestoRequest(boolean force) {
        // Returns when a load is in flight, or when a schedule exists and force is false; force
        // true reloads a loaded schedule but never starts a second parallel load.
        if (mPalinsestoLoading || (!force && mGarsatixPalinsestoResponse != null)) {
            return;
        }
        mPalinsestoLoading = true;
        inBackground(new Runnable() {
            @Override
            public void run() {
                GarsatixPalinsestoResponse result = null;
                try {
                    Response response = new RestAdapter.Builder().setEndpoint(Environment.garsatixApi()).build()
                            .create(GarsatixApiInterface.class).getPalinsesto(PALINSESTO_SECTION);
                    result = new Gson().fromJson(new InputStreamReader(response.getBody().in(), "UTF-8"), GarsatixPalinsestoResponse.class);
                    // Indexed on the worker, so the main thread only ever receives a finished
                    // list; an error here also leaves result null.
                    indexPalinsesto(result, Calendar.getInstance());
                } catch (Exception e) {
                    e.printStackTrace();
                    result = null;
                }
                final GarsatixPalinsestoResponse loaded = result;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The loading flag is cleared on the main thread before the listener is
                        // told, so the listener can start a new load.
                        mPalinsestoLoading = false;
                        if (loaded != null) {
                            mGarsatixPalinsestoResponse = loaded;
                        }
                        if (mPalinsestoLoaderListener != null) {
                            mPalinsestoLoaderListener.onPalinsestoLoaderLoaded(loaded);
                        }
                    }
                });
            }
        });
    }

    /**
     * Joins the days (Monday first) into programsList, with index[i] the count up to and including
     * day i and indexOnAir the program on air at now
     */
    static void indexPalinsesto(GarsatixPalinsestoResponse response, Calendar now) {
        response.programsList = new ArrayList<>();
        response.index = new int[7];
        response.indexOnAir = -1;
        // Turns Calendar's Sunday-first numbering into Monday-first: Monday (2) gives 0, Saturday
        // (7) gives 5, Sunday (1) gives 6.
        int today = (now.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        // Current time as zero-padded "HH:mm", e.g. 9:05 gives "09:05", so it compares as text
        // with the programs' times in that form.
        String time = String.format("%02d:%02d", now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
        for (int i = 0; i < 7; i++) {
            // A week with fewer than seven days leaves the missing days empty; their index entries
            // repeat the previous count.
            GarsatixPalinsestoDay day = i < response.week.size() ? response.week.get(i) : null;
            if (day != null && day.programs != null) {
                for (GarsatixPalinsestoProgram program : day.programs) {
                    // An end not after the start marks a program that runs past midnight, e.g.
                    // 22:00 to 00:00; today it counts as on air from its start onward.
                    boolean endsNextDay = program.timeEnd.compareTo(program.timeStart) <= 0;
                    if (i == today && time.compareTo(program.timeStart) >= 0 && (endsNextDay || time.compareTo(program.timeEnd) < 0)) {
                        // Stores the position the program is about to take; when several programs
                        // match, the last one wins.
                        response.indexOnAir = response.programsList.size();
                    }
                    response.programsList.add(program);
                }
            }
            // Cumulative count: with 3, 0 and 4 programs on the first days, index starts 3, 3, 7,
            // and day i's programs occupy positions index[i-1] up to index[i], starting from 0 for
            // Monday.
            response.index[i] = response.programsList.size();
        }
    }

    public int generateViewId() {
        return View.generateViewId();
    }

    public void setLastWebradio(GarsatixWebradio webradio) {
        mLastWebradio = webradio;
    }

    public GarsatixWebradio getLastWebradio() {
        return mLastWebradio;
    }

    /**
     * The live stream starts by itself once per launch, when the user asked for it
     */
    public boolean checkIfAutoplayHasToStart() {
        // Autoplay happens once per process: disableAutoplay blocks it until the app restarts.
        return Utilities.getPreferenceAutoplay(this) && !mAutoplayDone;
    }

    public void disableAutoplay() {
        mAutoplayDone = true;
    }

    public String getKruxSegments() {
        return mKruxSegments;
    }

    public String getLocalFilePath(String fileName) {
        // Files are stored flat in the app's private files directory.
        return getFilesDir() + "/" + fileName;
    }

    public boolean checkIfSavedLocally(FavAudio favAudio) {
        String name = Utilities.getLocalFileNameEncoded(favAudio.file);
        // An item whose file name cannot be encoded is never counted as saved.
        return name != null && new File(getLocalFilePath(name)).exists();
    }

    /**
     * Queues a listen-later item for the offline download, when saving is on
     */
    public void addNewFavoriteToDownload(FavAudio favAudio) {
        // Nothing is queued while saving is off or the file is already on disk; the queue and the
        // current download are not checked, so a repeated call queues the item again.
        if (getSaveListenLaterEnabled() && !checkIfSavedLocally(favAudio)) {
            mDownloadQueue.add(favAudio);
            startNextDownload();
        }
    }

    public void deleteFavoriteToDownload(FavAudio favAudio) {
        // Iterates a copy so items can be removed from the queue during the loop; the download in
        // progress is not stopped.
        for (FavAudio queued : new ArrayList<>(mDownloadQueue)) {
            if (queued.file != null && queued.file.equals(favAudio.file)) {
                mDownloadQueue.remove(queued);
            }
        }
    }

    public boolean checkIfCurrentFileInDownload(FavAudio favAudio) {
        // Compares by file URL only.
        return mCurrentDownload != null && mCurrentDownload.file != null && mCurrentDownload.file.equals(favAudio.file);
    }

    public void setBackgroundDownloaderListener(BackgroudDownloadListener listener) {
        mBackgroundDownloadListener = listener;
    }

    public void setSaveListenLater(boolean enabled) {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(SAVE_LISTEN_LATER, enabled).apply();
        if (enabled) {
            // Enabling queues every stored listen-later item that is not on disk yet, through the
            // same checks as a single add.
            List<FavAudio> saved = getOrmHelper().getFavAudios();
            for (FavAudio favAudio : saved) {
                addNewFavoriteToDownload(favAudio);
            }
        } else {
            // Disabling empties the queue but lets the current download finish.
            mDownloadQueue.clear();
        }
        if (mBackgroundDownloadListener != null) {
            mBackgroundDownloadListener.onDownloadServiceToggled(enabled);
        }
    }

    public boolean getSaveListenLaterEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(SAVE_LISTEN_LATER, false);
    }

    private void startNextDownload() {
        // One download at a time: while one runs, new items only wait in the queue.
        if (mCurrentDownload != null || mDownloadQueue.isEmpty()) {
            return;
        }
        mCurrentDownload = mDownloadQueue.poll();
        Intent intent = new Intent(this, BackgroundDownloaderService.class);
        intent.setData(Uri.parse(mCurrentDownload.file));
        // The source is passed as the enum's ordinal int, which the service reads back.
        intent.putExtra(BackgroundDownloaderService.EXTENDED_DATA_STATUS_SOURCE, BackgroundDownloaderService.Source.FAVORITE.ordinal());
        startService(intent);
    }

    private void onDownloadEnded() {
        FavAudio done = mCurrentDownload;
        // Cleared before startNextDownload, which would otherwise see a download still running and
        // stop.
        mCurrentDownload = null;
        // Success is reported only when the file is now on disk; either way the queue moves on to
        // the next item.
        if (done != null && checkIfSavedLocally(done) && mBackgroundDownloadListener != null) {
            mBackgroundDownloadListener.onNewDownloadSuccess();
        }
        startNextDownload();
    }
}
