package it.garsatix.radiodeejay.player;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;

import de.akquinet.android.androlog.Log;

import it.garsatix.radiodeejay.Environment;
import it.garsatix.radiodeejay.R;
import it.garsatix.radiodeejay.bus.GarsatixBusProvider;
import it.garsatix.radiodeejay.models.adv.LayoutType;
import it.garsatix.radiodeejay.models.garsatix.FavAudio;
import it.garsatix.radiodeejay.models.garsatix.FavAudiosResponse;
import it.garsatix.radiodeejay.models.garsatix.responses.GarsatixProgramDetailResponse;
import it.garsatix.radiodeejay.models.player.PlayInfo;
import it.garsatix.radiodeejay.models.player.PlayInfo.PlayInfoType;
import it.garsatix.radiodeejay.spice.retrofit.PodcastTrackerInterface;
import it.garsatix.radiodeejay.webtrekk.WebTrekkUtils;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.lang.reflect.Type;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.converter.ConversionException;
import retrofit.converter.Converter;
import retrofit.mime.TypedInput;
import retrofit.mime.TypedOutput;
import retrofit.mime.TypedString;

/**
 * Plays one item at a time with a MediaPlayer: the live stream, web radios, episodes, podcasts,
 * song previews and downloaded files (urls or absolute paths). Commands arrive as intents from
 * {@link PlayerController}; every change of state, and the progress every second while timed
 * content plays, is posted on the bus as a copy of the current {@link PlayInfo}.
 */
public class PlayerService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * The TAG is used for every log line this service writes.
     */
    private static final String TAG = "PlayerService";

    static final String ACTION_PLAY_NEW = "it.garsatix.radiodeejay.player.action.PLAY_NEW";
    static final String ACTION_PLAY = "it.garsatix.radiodeejay.player.action.PLAY";
    static final String ACTION_PAUSE = "it.garsatix.radiodeejay.player.action.PAUSE";
    static final String ACTION_STOP = "it.garsatix.radiodeejay.player.action.STOP";
    static final String ACTION_SEEK = "it.garsatix.radiodeejay.player.action.SEEK";
    static final String ACTION_BACKGROUND = "it.garsatix.radiodeejay.player.action.BACKGROUND";
    static final String ACTION_FOREGROUND = "it.garsatix.radiodeejay.player.action.FOREGROUND";

    static final String EXTRA_PLAY_INFO = "play_info";
    static final String EXTRA_PROGRESS = "progress";

    private static final int NOTIFICATION_ID = 43;
    private static final String NOTIFICATION_CHANNEL = "player";
    private static final long PROGRESS_INTERVAL = 1000;

    /**
     * The running service, null when there is none.
     */
    private static PlayerService sInstance;

    /**
     * The current item, null until the first one is played.
     */
    private PlayInfo mInfo;
    private MediaPlayer mMediaPlayer;
    private boolean mPrepared;
    /**
     * Where the item starts once prepared, in milliseconds.
     */
    private int mStartMillis;
    private boolean mInBackground;
    /**
     * True while the service runs in the foreground with its notification.
     */
    private boolean mForeground;
    private Handler mHandler;

    private final Runnable mProgressUpdater = new Runnable() {
        @Override
        public void run() {
            updatePosition();
            postInfo();
            // The updater re-posts itself every second until stopProgressUpdates removes it. Each
            // tick reads the position and posts a fresh copy.
            mHandler.postDelayed(this, PROGRESS_INTERVAL);
        }
    };

    static boolean isRunning() {
        return sInstance != null;
    }

    /**
     * A copy of the current PlayInfo (the screens change the copies they get); with nothing played
     * yet, an empty PlayInfo in state STOP.
     */
    static PlayInfo getCurrentInfo() {
        if (sInstance == null || sInstance.mInfo == null) {
            PlayInfo idle = new PlayInfo();
            idle.mediaPlayerState = MediaPlayerState.STOP;
            return idle;
        }
        return copy(sInstance.mInfo);
    }

    /**
     * A shallow copy: the copy shares data, so the screens recognise the same item.
     */
    private static PlayInfo copy(PlayInfo info) {
        PlayInfo copy = new PlayInfo();
        copy.type = info.type;
        copy.mediaPlayerState = info.mediaPlayerState;
        copy.data = info.data;
        copy.urls = info.urls;
        copy.urlIndex = info.urlIndex;
        copy.playerWebTrekk = info.playerWebTrekk;
        copy.progress = info.progress;
        copy.currentMillis = info.currentMillis;
        copy.durationMillis = info.durationMillis;
        copy.section = info.section;
        return copy;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mHandler = new Handler();
        // onDestroy clears this again, so isRunning and getCurrentInfo see the service only while
        // it exists.
        sInstance = this;
    }

    @Override
    public void onDestroy() {
        // The player is released before the instance is cleared, so no progress tick runs on a
        // destroyed service.
        releasePlayer();
        sInstance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (ACTION_PLAY_NEW.equals(action)) {
            playNew((PlayInfo) intent.getSerializableExtra(EXTRA_PLAY_INFO));
        } else if (ACTION_PLAY.equals(action)) {
            play();
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_SEEK.equals(action)) {
            seek(intent.getIntExtra(EXTRA_PROGRESS, 0));
        } else if (ACTION_BACKGROUND.equals(action)) {
            setInBackground(true);
        } else if (ACTION_FOREGROUND.equals(action)) {
            setInBackground(false);
        }
        // The service is not recreated after being killed, so it stays down until PlayerController
        // sends another command.
        return START_NOT_STICKY;
    }

    /**
     * Replaces the current item (a playing one counts as stopped) and starts the new one.
     */
    private void playNew(PlayInfo info) {
        // The outgoing item gets its stop event, with the position it reached. A stopped item has
        // already had its stop or end event.
        if (mInfo != null && mInfo.mediaPlayerState != MediaPlayerState.STOP) {
            updatePosition();
            trackPlay(WebTrekkUtils.getPlayStop(this, mInfo.playerWebTrekk.section, mInfo.playerWebTrekk.subSection,
                    mInfo.playerWebTrekk.audio, mInfo.playerWebTrekk.id, getTrackingPosition()));
        }
        // The service keeps its own instance, so later state changes never touch the object that
        // came with the intent.
        mInfo = copy(info);
        // The new item starts where its PlayInfo says, which is 0 for the beginning.
        startPlayer(info.currentMillis);
    }

    /**
     * Prepares the current url; it starts playing in onPrepared.
     */
    private void startPlayer(int startMillis) {
        // Releasing first means only one MediaPlayer exists at a time, and mPrepared is false
        // until onPrepared runs.
        releasePlayer();
        mStartMillis = startMillis;
        // The state is already PLAY while preparing. A pause arriving in this window turns it into
        // PAUSE, and onPrepared respects that.
        mInfo.mediaPlayerState = MediaPlayerState.PLAY;
        mInfo.currentMillis = startMillis;
        mInfo.progress = 0;

        // urlIndex must be a valid index into urls. getPodcastId uses the same index into the
        // podcast lists.
        String url = mInfo.urls[mInfo.urlIndex];
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // A partial wake lock keeps the CPU running while audio plays with the screen off.
        mMediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnErrorListener(this);
        try {
            mMediaPlayer.setDataSource(url);
            mMediaPlayer.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            Log.w(TAG, "Cannot play " + url, e);
            // On failure the item ends in STOP, and the post below announces it.
            releasePlayer();
            mInfo.mediaPlayerState = MediaPlayerState.STOP;
        }
        postInfo();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mPrepared = true;
        // getDuration gives -1 when there is no duration, as with live streams. The value is
        // clamped so that 0 means "no duration" everywhere.
        mInfo.durationMillis = Math.max(mp.getDuration(), 0);
        // A seek happens only for a positive start, because 0 is where playback begins anyway.
        if (mStartMillis > 0) {
            mp.seekTo(mStartMillis);
        }
        // The start event is sent once the item is prepared, even when a pause was asked for
        // meanwhile.
        trackPlay(WebTrekkUtils.getPlayStart(this, mInfo.playerWebTrekk.section, mInfo.playerWebTrekk.subSection,
                mInfo.playerWebTrekk.audio, mInfo.playerWebTrekk.id));
        String podcastId = getPodcastId();
        if (podcastId != null) {
            trackPodcast(podcastId);
        }
        // A pause asked while preparing keeps the item paused
        if (mInfo.mediaPlayerState == MediaPlayerState.PLAY) {
            mp.start();
            startProgressUpdates();
        }
        postInfo();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        trackPlay(WebTrekkUtils.getPlayEnd(this, mInfo.playerWebTrekk.section, mInfo.playerWebTrekk.subSection,
                mInfo.playerWebTrekk.audio, mInfo.playerWebTrekk.id));
        setStopped();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.w(TAG, "Playback error " + what + "/" + extra + " on " + mInfo.urls[mInfo.urlIndex]);
        setStopped();
        // Returning true marks the error as handled, so onCompletion is not called next. That
        // avoids an end event and a second STOP post.
        return true;
    }

    /**
     * Resumes a paused item; a stopped one starts again from the beginning.
     */
    private void play() {
        if (mInfo == null || mInfo.mediaPlayerState == MediaPlayerState.PLAY) {
            return;
        }
        if (mInfo.mediaPlayerState == MediaPlayerState.STOP) {
            startPlayer(0);
            return;
        }
        mInfo.mediaPlayerState = MediaPlayerState.PLAY;
        // If the item is not prepared yet, the PLAY state alone is enough: onPrepared starts
        // playback.
        if (mPrepared) {
            mMediaPlayer.start();
            startProgressUpdates();
        }
        postInfo();
    }

    private void pause() {
        if (mInfo == null || mInfo.mediaPlayerState != MediaPlayerState.PLAY) {
            return;
        }
        // While preparing there is no position to read, so the one from before is kept.
        if (mPrepared) {
            mMediaPlayer.pause();
            updatePosition();
        }
        stopProgressUpdates();
        mInfo.mediaPlayerState = MediaPlayerState.PAUSE;
        trackPlay(WebTrekkUtils.getPlayPause(this, mInfo.playerWebTrekk.section, mInfo.playerWebTrekk.subSection,
                mInfo.playerWebTrekk.audio, mInfo.playerWebTrekk.id, getTrackingPosition()));
        postInfo();
    }

    private void stop() {
        if (mInfo == null || mInfo.mediaPlayerState == MediaPlayerState.STOP) {
            return;
        }
        // The position must be read here, because setStopped resets it to 0 before the stop event
        // could use it.
        updatePosition();
        trackPlay(WebTrekkUtils.getPlayStop(this, mInfo.playerWebTrekk.section, mInfo.playerWebTrekk.subSection,
                mInfo.playerWebTrekk.audio, mInfo.playerWebTrekk.id, getTrackingPosition()));
        setStopped();
    }

    /**
     * Releases the player and posts STOP; the duration stays, the position goes back to zero.
     */
    private void setStopped() {
        releasePlayer();
        mInfo.mediaPlayerState = MediaPlayerState.STOP;
        // The position goes back to zero, so a later play starts from the beginning.
        mInfo.currentMillis = 0;
        mInfo.progress = 0;
        postInfo();
    }

    /**
     * Moves to progress percent of the duration; content with no duration (live) does not move.
     */
    private void seek(int progress) {
        // A seek is ignored while preparing, and for content with no duration.
        if (!mPrepared || mInfo.durationMillis <= 0) {
            return;
        }
        // The product is computed as a long. For example, 30,000,000 ms × 100 would overflow an
        // int; 3,600,000 ms at 50 percent gives 1,800,000 ms.
        int millis = (int) ((long) mInfo.durationMillis * progress / 100);
        mMediaPlayer.seekTo(millis);
        mInfo.currentMillis = millis;
        mInfo.progress = progress;
        postInfo();
    }

    /**
     * With the screens gone nobody reads the progress, and playback goes on as a foreground
     * service.
     */
    private void setInBackground(boolean inBackground) {
        mInBackground = inBackground;
        if (inBackground) {
            stopProgressUpdates();
        } else if (mPrepared && mInfo.mediaPlayerState == MediaPlayerState.PLAY) {
            startProgressUpdates();
        }
        if (mInfo != null) {
            postInfo();
        }
    }

    private void updatePosition() {
        if (!mPrepared) {
            return;
        }
        mInfo.currentMillis = mMediaPlayer.getCurrentPosition();
        mInfo.durationMillis = Math.max(mMediaPlayer.getDuration(), 0);
        // The result is a whole percent, computed in long: 90,000 of 180,000 ms gives 50. With no
        // duration the progress is 0.
        mInfo.progress = mInfo.durationMillis > 0 ? (int) (100L * mInfo.currentMillis / mInfo.durationMillis) : 0;
    }

    /**
     * Posts the progress every second, only for content with a duration and only while the screens
     * are there.
     */
    private void startProgressUpdates() {
        stopProgressUpdates();
        // There are no ticks for live content (duration 0) or while the screens are gone.
        if (!mInBackground && mInfo.durationMillis > 0) {
            mHandler.postDelayed(mProgressUpdater, PROGRESS_INTERVAL);
        }
    }

    private void stopProgressUpdates() {
        mHandler.removeCallbacks(mProgressUpdater);
    }

    private void releasePlayer() {
        stopProgressUpdates();
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        // After a release mPrepared is false, so no method calls into the released player.
        mPrepared = false;
    }

    private void postInfo() {
        // Subscribers each get their own copy, never the service's instance.
        GarsatixBusProvider.getBus().post(copy(mInfo));
        updateForeground();
    }

    /**
     * In the background a playing item keeps the service in the foreground, with its notification.
     */
    private void updateForeground() {
        // Every post while playing in the background calls startForeground again. The notification
        // is removed only when leaving the foreground.
        boolean foreground = mInBackground && mInfo.mediaPlayerState == MediaPlayerState.PLAY;
        if (foreground) {
            startForeground(NOTIFICATION_ID, buildNotification());
        } else if (mForeground) {
            stopForeground(true);
        }
        mForeground = foreground;
    }

    private Notification buildNotification() {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists does not create a duplicate, so this call can
            // run on every build.
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL, getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
            builder = new Notification.Builder(this, NOTIFICATION_CHANNEL);
        } else {
            builder = new Notification.Builder(this);
        }
        return builder.setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setOngoing(true)
                .getNotification();
    }

    /**
     * Position in seconds for the pause and stop events; live streams have none (-1).
     */
    private int getTrackingPosition() {
        if (mInfo.type == PlayInfoType.DIRETTA || mInfo.type == PlayInfoType.WEBRADIO) {
            return -1;
        }
        // Integer division truncates: 61,999 ms gives 61 seconds.
        return mInfo.currentMillis / 1000;
    }

    /**
     * Sends a Webtrekk play event (path from WebTrekkUtils.getPlay*) with the item's ck7.
     */
    private void trackPlay(String path) {
        WebTrekkUtils.trackAction(this, path, WebTrekkUtils.setCk7(mInfo.playerWebTrekk.ck7));
    }

    /**
     * The id of the podcast now playing: the podcast of a PODCAST item or a podcast saved in the
     * listen-later list; null for anything else.
     */
    private String getPodcastId() {
        if (mInfo.type == PlayInfoType.PODCAST && mInfo.data instanceof GarsatixProgramDetailResponse) {
            // The same urlIndex that picked the url picks the podcast.
            return ((GarsatixProgramDetailResponse) mInfo.data).podcasts.get(mInfo.urlIndex).id;
        }
        if (mInfo.type == PlayInfoType.ASCOLTA_DOPO && mInfo.data instanceof FavAudiosResponse) {
            FavAudio favAudio = ((FavAudiosResponse) mInfo.data).getFavouriteAudios().get(mInfo.urlIndex);
            if (favAudio.audioLayoutType == LayoutType.REAL_AUDIO_PODCAST) {
                return favAudio.id;
            }
        }
        return null;
    }

    /**
     * Tells the podcast tracker that a podcast is being listened to, off the main thread.
     */
    private void trackPodcast(final String ugcId) {
        // The tracker receives the app's package as the referer.
        final String referer = "android-app://" + getPackageName();
        // The network call runs off the main thread. A failure is only logged and never reaches
        // the player.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The plain-text converter is needed because the tracker answers with a
                    // script, not JSON.
                    new RestAdapter.Builder()
                            .setEndpoint(Environment.podcastTracker())
                            .setConverter(new StringConverter())
                            .build()
                            .create(PodcastTrackerInterface.class)
                            .trackPodcast(ugcId, referer);
                } catch (RetrofitError e) {
                    Log.w(TAG, "Podcast tracking failed", e);
                }
            }
        }).start();
    }

    /**
     * Reads the tracker's answer (a script, not JSON) as plain text.
     */
    private static class StringConverter implements Converter {

        @Override
        public Object fromBody(TypedInput body, Type type) throws ConversionException {
            try {
                return IOUtils.toString(body.in(), "UTF-8");
            } catch (IOException e) {
                throw new ConversionException(e);
            }
        }

        @Override
        public TypedOutput toBody(Object object) {
            // Any outgoing body is sent as its toString text.
            return new TypedString(object.toString());
        }
    }
}
