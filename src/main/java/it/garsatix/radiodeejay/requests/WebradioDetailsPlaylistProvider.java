package it.garsatix.radiodeejay.requests;

import android.content.Context;
import android.os.Handler;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import it.garsatix.radiodeejay.models.garsatix.responses.GarsatixWebradioDetailResponse;
import it.garsatix.radiodeejay.spice.requests.WebradioDetailRequest;

/**
 * Polls the songs of a web radio every 10 seconds while executing, reading the metadata URL anew
 * at each poll, and forwards each answer to a listener on the main thread. A single-shot provider
 * stops after its first answer.
 */
public class WebradioDetailsPlaylistProvider {

    private static final int TEN_SECONDS = 10 * 1000;

    private SpiceManager             spiceManager;
    private WebradioDetailsPlaylistProviderListener listener;
    private Handler                  handler;
    private boolean                  singleShot     = false;
    private boolean                  isExecuting    = false;
    private String                   metadataUrl;
    private int                      requestId;

    /**
     * Runs one poll and posts the next one, so polling goes on even when a request never answers
     * (e.g. the SpiceManager was stopped meanwhile). A single-shot provider stops posting once its
     * request has been sent.
     */
    private Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isExecuting) {
                return;
            }
            boolean sent = false;
            // With no URL yet, nothing is sent, but polling continues so that a URL set later is
            // picked up.
            if (metadataUrl != null && spiceManager.isStarted()) {
                spiceManager.execute(new WebradioDetailRequest(metadataUrl), requestId,
                        DurationInMillis.ALWAYS_EXPIRED, new WebradioDetailListener());
                // Each poll builds a request from the URL as it is now.
                sent = true;
            }
            // A single-shot provider stops re-posting once its request is out. While nothing can
            // be sent, it retries every 10 seconds.
            if (!singleShot || !sent) {
                handler.postDelayed(pollRunnable, TEN_SECONDS);
            }
        }
    };

    public WebradioDetailsPlaylistProvider(Context context, WebradioDetailsPlaylistProviderListener listener,
                                           SpiceManager spiceManager) {
        this.spiceManager = spiceManager;
        this.listener = listener;
        this.handler = new Handler(context.getMainLooper());
        // By default each provider has its own key. setRequestId lets several providers share one.
        this.requestId = hashCode();
    }

    /**
     * @param singleShot true to stop after the first answer
     */
    public WebradioDetailsPlaylistProvider(Context context, WebradioDetailsPlaylistProviderListener listener,
                                           SpiceManager spiceManager, boolean singleShot) {
        this(context, listener, spiceManager);
        this.singleShot = singleShot;
    }

    /**
     * The station to poll; a poller already running uses it from its next poll.
     */
    public void setMetadataUrl(String metadataUrl) {
        this.metadataUrl = metadataUrl;
    }

    /**
     * The request key; providers with the same id share one request in flight.
     */
    public void setRequestId(int requestId) {
        this.requestId = requestId;
    }

    public boolean checkIfExecuting() {
        return isExecuting;
    }

    /**
     * Starts polling now
     */
    public void execute() {
        isExecuting = true;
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

    private class WebradioDetailListener implements RequestListener<GarsatixWebradioDetailResponse> {

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            // A failed single-shot request ends the provider. The listener hears nothing, because
            // the listener interface has no failure callback. A continuous poller already has its
            // next poll posted.
            if (singleShot) {
                isExecuting = false;
            }
        }

        @Override
        public void onRequestSuccess(GarsatixWebradioDetailResponse response) {
            // An answer arriving after stop is dropped.
            if (!isExecuting) {
                return;
            }
            if (singleShot) {
                // A single-shot provider ends with its first answer, even a null one.
                isExecuting = false;
            }
            // A null answer is not passed to the listener.
            if (response != null) {
                listener.onRequestSuccess(response);
            }
        }
    }

    public interface WebradioDetailsPlaylistProviderListener {

        void onRequestSuccess(GarsatixWebradioDetailResponse garsatixWebradioDetailResponse);

    }
}
