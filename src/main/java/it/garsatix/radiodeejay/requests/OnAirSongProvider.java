package it.garsatix.radiodeejay.requests;

import android.content.Context;
import android.os.Handler;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import it.garsatix.radiodeejay.models.earone.EarOneNowResponse;
import it.garsatix.radiodeejay.spice.requests.OnAirSongRequest;
import it.garsatix.radiodeejay.utils.DateUtilities;

import java.util.Date;

/**
 * Polls the song on air on the main channel while executing and forwards each answer to a
 * listener on the main thread. The pace follows the song: 90 seconds after a new song, every 10
 * seconds once it has played for 90 seconds or more.
 */
public class OnAirSongProvider {

    private static final int TEN_SECONDS = 10 * 1000;
    private static final int ONE_MINUTE_THIRTY_SECONDS = 90 * 1000;

    private SpiceManager             spiceManager;
    private OnAirSongProviderListener listener;
    private Handler                  handler;
    private boolean                  isExecuting    = false;
    private int                      waitDelay      = TEN_SECONDS;
    private EarOneNowResponse        lastResponse;

    /**
     * Runs one poll. The next one is posted at once with the current delay, so polling goes on
     * even when a request never answers (e.g. the SpiceManager was stopped meanwhile); an answer
     * re-posts it with the delay the song calls for.
     */
    private Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isExecuting) {
                return;
            }
            if (spiceManager.isStarted()) {
                // The provider's hashCode is the request key. ALWAYS_EXPIRED means a cached answer
                // is never reused.
                spiceManager.execute(new OnAirSongRequest(), OnAirSongProvider.this.hashCode(),
                        DurationInMillis.ALWAYS_EXPIRED, new OnAirSongListener());
            }
            // This post is a fallback in case no answer ever comes. An answer replaces it through
            // scheduleNextPoll.
            handler.postDelayed(pollRunnable, waitDelay);
        }
    };

    public OnAirSongProvider(Context context, OnAirSongProviderListener listener, SpiceManager spiceManager) {
        this.spiceManager = spiceManager;
        this.listener = listener;
        this.handler = new Handler(context.getMainLooper());
    }

    public boolean checkIfExecuting() {
        return isExecuting;
    }

    /**
     * Starts polling now
     */
    public void execute() {
        isExecuting = true;
        // With no previous song, the first answer always sets a 10 second wait.
        lastResponse = null;
        waitDelay = TEN_SECONDS;
        handler.removeCallbacks(pollRunnable);
        handler.post(pollRunnable);
    }

    /**
     * Ends polling; an answer still on its way is dropped.
     */
    public void stop() {
        isExecuting = false;
        handler.removeCallbacks(pollRunnable);
    }

    private void scheduleNextPoll() {
        // The pending fallback post is removed first, so an answer reschedules polling instead of
        // starting a second chain of polls.
        handler.removeCallbacks(pollRunnable);
        handler.postDelayed(pollRunnable, waitDelay);
    }

    private class OnAirSongListener implements RequestListener<EarOneNowResponse> {

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            if (!isExecuting) {
                return;
            }
            // A failed request keeps the current delay.
            scheduleNextPoll();
            listener.onRequestFailed();
        }

        @Override
        public void onRequestSuccess(EarOneNowResponse earOneNowResponse) {
            if (!isExecuting) {
                return;
            }
            if (earOneNowResponse == null || earOneNowResponse.result == null) {
                scheduleNextPoll();
                listener.onRequestFailed();
                return;
            }
            // Same song as last time: wait 90 seconds while it is young, then check every 10
            // seconds; a new song waits 90 seconds; no previous song, 10 seconds.
            if (lastResponse != null && lastResponse.result.songHash != null) {
                if (lastResponse.result.songHash.equalsIgnoreCase(earOneNowResponse.result.songHash)) {
                    // If datePlay cannot be parsed, started is null and the wait is 10 seconds.
                    Date started = DateUtilities.convertStringToDate(earOneNowResponse.result.datePlay, "yyyy-MM-dd HH:mm:ss");
                    // For example, a song that started 30 seconds ago gives a 90 second wait; one
                    // that started 100 seconds ago gives 10 seconds.
                    if (started != null && DateUtilities.getMillisecondsBetweenDates(started, new Date()) < ONE_MINUTE_THIRTY_SECONDS) {
                        waitDelay = ONE_MINUTE_THIRTY_SECONDS;
                    } else {
                        waitDelay = TEN_SECONDS;
                    }
                } else {
                    waitDelay = ONE_MINUTE_THIRTY_SECONDS;
                }
            } else {
                waitDelay = TEN_SECONDS;
            }
            // Only a valid answer replaces lastResponse, so failures do not reset the pace.
            lastResponse = earOneNowResponse;
            scheduleNextPoll();
            listener.onRequestSuccess(earOneNowResponse);
        }
    }

    public interface OnAirSongProviderListener {

        void onRequestSuccess(EarOneNowResponse earOneNowResponse);

        void onRequestFailed();

    }
}
