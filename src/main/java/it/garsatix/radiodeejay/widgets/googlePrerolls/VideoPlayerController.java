package it.garsatix.radiodeejay.widgets.googlePrerolls;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.CompanionAdSlot;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;

import de.akquinet.android.androlog.Log;

import java.util.Collections;

/**
 * Requests the preroll ads from the IMA SDK and plays them in a VideoPlayerWithAdPlayback,
 * telling the listener when the preroll starts, when it is over (played, or no ad / an error) and
 * when the user interrupts it with back.
 */
public class VideoPlayerController implements AdErrorEvent.AdErrorListener, AdEvent.AdEventListener {

    /**
     * Told of the preroll's course; each request ends with exactly one of onPrerollShown and
     * onPrerollInterrupted.
     */
    public interface AdvPrerollListener {
        void onPrerollStarted();
        void onPrerollShown();
        void onPrerollInterrupted();
    }

    private ImaSdkFactory mSdkFactory;
    private AdsLoader mAdsLoader;
    private AdsManager mAdsManager;

    private VideoPlayerWithAdPlayback mVideoPlayerWithAdPlayback;
    private View mPlayButton;
    private ProgressBar mProgressBar;
    private ViewGroup mCompanionViewGroup;
    private AdvPrerollListener mListener;

    private String mAdTagUrl;
    /** True from the request until the preroll is over or interrupted. */
    private boolean mPrerollInCorso;
    /** True once the ad took the screen (content paused for it). */
    private boolean mPrerollIniziato;
    private boolean mIsAdPlaying;

    /**
     * @param playButton         hidden when the ads are requested; a click requests them again
     * @param playPauseToggle    a tap on it pauses or resumes the ad
     * @param language           language of the ad UI
     * @param progressBar        shown while the ad loads
     * @param companionViewGroup where a companion ad goes; null for none
     */
    public VideoPlayerController(Context context, VideoPlayerWithAdPlayback videoPlayerWithAdPlayback, View playButton,
                                 View playPauseToggle, String language, ProgressBar progressBar,
                                 ViewGroup companionViewGroup, AdvPrerollListener listener) {
        mVideoPlayerWithAdPlayback = videoPlayerWithAdPlayback;
        mPlayButton = playButton;
        mProgressBar = progressBar;
        mCompanionViewGroup = companionViewGroup;
        mListener = listener;

        mSdkFactory = ImaSdkFactory.getInstance();
        ImaSdkSettings imaSdkSettings = mSdkFactory.createImaSdkSettings();
        imaSdkSettings.setLanguage(language);
        // The settings, language included, must be set before the loader is created, since the
        // loader is built with them.
        mAdsLoader = mSdkFactory.createAdsLoader(context, imaSdkSettings);
        // Loader errors, such as a failed ad tag request, end up in onAdError, the same as manager
        // errors.
        mAdsLoader.addAdErrorListener(this);
        mAdsLoader.addAdsLoadedListener(new AdsLoader.AdsLoadedListener() {
            @Override
            public void onAdsManagerLoaded(AdsManagerLoadedEvent adsManagerLoadedEvent) {
                // A manager that arrives after the preroll was interrupted is dropped.
                if (!mPrerollInCorso) {
                    adsManagerLoadedEvent.getAdsManager().destroy();
                    return;
                }
                mAdsManager = adsManagerLoadedEvent.getAdsManager();
                mAdsManager.addAdErrorListener(VideoPlayerController.this);
                mAdsManager.addAdEventListener(VideoPlayerController.this);
                mAdsManager.init();
            }
        });

        mPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestAndPlayAds();
            }
        });

        playPauseToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps are ignored until CONTENT_PAUSE_REQUESTED, when there is no ad on screen
                // yet.
                if (mAdsManager == null || !mPrerollIniziato) {
                    return;
                }
                // mIsAdPlaying follows the SDK's PAUSED and RESUMED events, not the tap. Two quick
                // taps before the event can repeat the same call.
                if (mIsAdPlaying) {
                    mAdsManager.pause();
                } else {
                    mAdsManager.resume();
                }
            }
        });
    }

    public void setListener(AdvPrerollListener listener) {
        mListener = listener;
    }

    /**
     * The content video played after the ads; null when there is none.
     */
    public void setContentVideo(String videoPath) {
        mVideoPlayerWithAdPlayback.setContentVideoPath(videoPath);
    }

    public void setAdTagUrl(String adTagUrl) {
        mAdTagUrl = adTagUrl;
    }

    /**
     * Asks the SDK for the ads of the ad tag URL; they play as soon as they are loaded.
     */
    public void requestAndPlayAds() {
        // Any earlier manager is destroyed first, so a second click never leaves two managers
        // sending events here.
        destroyAdsManager();
        // The flags are set before requestAds. The loaded listener destroys a manager that arrives
        // while mPrerollInCorso is false.
        mPrerollInCorso = true;
        mPrerollIniziato = false;
        mIsAdPlaying = false;
        mPlayButton.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);

        AdDisplayContainer adDisplayContainer = mSdkFactory.createAdDisplayContainer();
        adDisplayContainer.setPlayer(mVideoPlayerWithAdPlayback.getVideoAdPlayer());
        adDisplayContainer.setAdContainer(mVideoPlayerWithAdPlayback.getAdUiContainer());
        if (mCompanionViewGroup != null) {
            CompanionAdSlot companionAdSlot = mSdkFactory.createCompanionAdSlot();
            companionAdSlot.setContainer(mCompanionViewGroup);
            companionAdSlot.setSize(300, 250);
            adDisplayContainer.setCompanionSlots(Collections.singletonList(companionAdSlot));
        }

        AdsRequest request = mSdkFactory.createAdsRequest();
        // setAdTagUrl must have been called before this. The URL is read only here.
        request.setAdTagUrl(mAdTagUrl);
        request.setAdDisplayContainer(adDisplayContainer);
        request.setContentProgressProvider(mVideoPlayerWithAdPlayback.getContentProgressProvider());
        mAdsLoader.requestAds(request);
    }

    /**
     * While an ad is on screen, back interrupts the preroll and returns true; otherwise it
     * returns false and the caller goes back as usual.
     */
    public boolean backIfIsPlaying() {
        // While the ad is still loading, back is not consumed and the request goes on. Its ad may
        // still take the screen afterwards.
        if (!mPrerollInCorso || !mPrerollIniziato) {
            return false;
        }
        // Cleared first, so later SDK events reaching finePreroll report nothing. The request ends
        // with onPrerollInterrupted only.
        mPrerollInCorso = false;
        destroyAdsManager();
        mVideoPlayerWithAdPlayback.resumeContentAfterAdPlayback();
        if (mListener != null) {
            mListener.onPrerollInterrupted();
        }
        return true;
    }

    @Override
    public void onAdEvent(AdEvent adEvent) {
        Log.i("Preroll", "Ad event: " + adEvent.getType());
        switch (adEvent.getType()) {
            case LOADED:
                // Starting on LOADED is what makes the ads play as soon as they arrive.
                mAdsManager.start();
                break;
            case CONTENT_PAUSE_REQUESTED:
                // The overlay must be visible before the ad plays: the video needs its surface.
                mPrerollIniziato = true;
                mIsAdPlaying = true;
                mVideoPlayerWithAdPlayback.pauseContentForAdPlayback();
                if (mListener != null) {
                    mListener.onPrerollStarted();
                }
                break;
            case STARTED:
                mProgressBar.setVisibility(View.GONE);
                break;
            case PAUSED:
                mIsAdPlaying = false;
                break;
            case RESUMED:
                mIsAdPlaying = true;
                break;
            // Both this and ALL_ADS_COMPLETED may come. The guard in finePreroll lets only the
            // first one notify the listener.
            case CONTENT_RESUME_REQUESTED:
                mIsAdPlaying = false;
                mVideoPlayerWithAdPlayback.resumeContentAfterAdPlayback();
                finePreroll();
                break;
            case ALL_ADS_COMPLETED:
                // The manager is kept after CONTENT_RESUME_REQUESTED and released only here or on
                // an error.
                destroyAdsManager();
                finePreroll();
                break;
            default:
                break;
        }
    }

    /**
     * No ad or an error: the preroll is over, so the content can start.
     */
    @Override
    public void onAdError(AdErrorEvent adErrorEvent) {
        Log.w("Preroll", "Ad error: " + adErrorEvent.getError().getMessage());
        // An error before any ad took the screen still ends the preroll. The listener then gets
        // onPrerollShown without onPrerollStarted.
        destroyAdsManager();
        mIsAdPlaying = false;
        mVideoPlayerWithAdPlayback.resumeContentAfterAdPlayback();
        finePreroll();
    }

    /**
     * Tells the listener the preroll is over, once per request.
     */
    private void finePreroll() {
        // After an interruption or an earlier end, nothing more is reported for this request.
        if (!mPrerollInCorso) {
            return;
        }
        mPrerollInCorso = false;
        mProgressBar.setVisibility(View.GONE);
        if (mListener != null) {
            mListener.onPrerollShown();
        }
    }

    private void destroyAdsManager() {
        if (mAdsManager != null) {
            mAdsManager.destroy();
            // Nulled so that a later call does nothing and the play/pause toggle ignores taps.
            mAdsManager = null;
        }
    }
}
