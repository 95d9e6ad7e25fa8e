package it.garsatix.radiodeejay.widgets.googlePrerolls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;

import it.garsatix.radiodeejay.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the preroll's video player (R.id.video_view) and lends it to the ad SDK, which plays the
 * ads in it and shows its ad UI over this view; between ads it plays the content video, if any.
 */
public class VideoPlayerWithAdPlayback extends RelativeLayout {

    private GoogleAdVideoPlayer mVideoPlayer;
    private String mContentVideoUrl;
    private int mSavedContentVideoPosition;
    private boolean mIsAdDisplayed;

    private VideoAdPlayer mVideoAdPlayer;
    private ContentProgressProvider mContentProgressProvider;
    /**
     * Iteration always goes over a copy, so a callback that removes itself while being notified
     * does not break the loop.
     */
    private final List<VideoAdPlayer.VideoAdPlayerCallback> mAdCallbacks = new ArrayList<VideoAdPlayer.VideoAdPlayerCallback>(1);

    public VideoPlayerWithAdPlayback(Context context) {
        super(context);
    }

    public VideoPlayerWithAdPlayback(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoPlayerWithAdPlayback(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The layout must hold a GoogleAdVideoPlayer with this id. Another type throws
        // ClassCastException. If it is missing, the player calls below fail on null.
        mVideoPlayer = (GoogleAdVideoPlayer) findViewById(R.id.video_view);

        // The SDK plays its ads through this player.
        mVideoAdPlayer = new VideoAdPlayer() {
            @Override
            public void loadAd(String url) {
                // Set at load, before play, so the player's onPlay for the ad is passed to the
                // SDK. Only resumeContentAfterAdPlayback clears it.
                mIsAdDisplayed = true;
                mVideoPlayer.setVideoPath(url);
            }

            @Override
            public void playAd() {
                // playAd and resumeAd both call start(). GoogleAdVideoPlayer tells them apart by
                // its paused state and reports onPlay or onResume.
                mVideoPlayer.start();
            }

            @Override
            public void pauseAd() {
                mVideoPlayer.pause();
            }

            @Override
            public void resumeAd() {
                mVideoPlayer.start();
            }

            @Override
            public void stopAd() {
                // mIsAdDisplayed stays true after stopAd.
                mVideoPlayer.stopPlayback();
            }

            @Override
            public void addCallback(VideoAdPlayerCallback callback) {
                mAdCallbacks.add(callback);
            }

            @Override
            public void removeCallback(VideoAdPlayerCallback callback) {
                mAdCallbacks.remove(callback);
            }

            @Override
            public VideoProgressUpdate getAdProgress() {
                // Before the video is prepared, VideoView reports no valid duration. NOT_READY
                // keeps the SDK from reading a bogus time.
                if (!mIsAdDisplayed || mVideoPlayer.getDuration() <= 0) {
                    return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
                }
                // Milliseconds, e.g. 3000 of 15000 means 3 s into a 15 s ad.
                return new VideoProgressUpdate(mVideoPlayer.getCurrentPosition(), mVideoPlayer.getDuration());
            }
        };

        // Lets the SDK know where the content is (mid-rolls); nothing is known while an ad plays.
        mContentProgressProvider = new ContentProgressProvider() {
            @Override
            public VideoProgressUpdate getContentProgress() {
                if (mIsAdDisplayed || mVideoPlayer.getDuration() <= 0) {
                    return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
                }
                return new VideoProgressUpdate(mVideoPlayer.getCurrentPosition(), mVideoPlayer.getDuration());
            }
        };

        // Player events reach the SDK only while they concern an ad.
        mVideoPlayer.setPlayerCallback(new GoogleAdVideoPlayer.PlayerCallback() {
            @Override
            public void onPlay() {
                if (mIsAdDisplayed) {
                    for (VideoAdPlayer.VideoAdPlayerCallback callback : new ArrayList<VideoAdPlayer.VideoAdPlayerCallback>(mAdCallbacks)) {
                        callback.onPlay();
                    }
                }
            }

            @Override
            public void onPause() {
                if (mIsAdDisplayed) {
                    for (VideoAdPlayer.VideoAdPlayerCallback callback : new ArrayList<VideoAdPlayer.VideoAdPlayerCallback>(mAdCallbacks)) {
                        callback.onPause();
                    }
                }
            }

            @Override
            public void onResume() {
                if (mIsAdDisplayed) {
                    for (VideoAdPlayer.VideoAdPlayerCallback callback : new ArrayList<VideoAdPlayer.VideoAdPlayerCallback>(mAdCallbacks)) {
                        callback.onResume();
                    }
                }
            }

            @Override
            public void onCompleted() {
                if (mIsAdDisplayed) {
                    for (VideoAdPlayer.VideoAdPlayerCallback callback : new ArrayList<VideoAdPlayer.VideoAdPlayerCallback>(mAdCallbacks)) {
                        // The player's completion is the SDK's onEnded.
                        callback.onEnded();
                    }
                }
            }

            @Override
            public void onError() {
                if (mIsAdDisplayed) {
                    for (VideoAdPlayer.VideoAdPlayerCallback callback : new ArrayList<VideoAdPlayer.VideoAdPlayerCallback>(mAdCallbacks)) {
                        callback.onError();
                    }
                }
            }
        });
    }

    /**
     * The content video played after the ads; null when there is none.
     */
    public void setContentVideoPath(String contentVideoUrl) {
        mContentVideoUrl = contentVideoUrl;
    }

    /**
     * Stops the content, remembering where it was, so the player can play the ad.
     */
    public void pauseContentForAdPlayback() {
        // Read before stopPlayback, which releases the player and loses the position.
        mSavedContentVideoPosition = mVideoPlayer.getCurrentPosition();
        mVideoPlayer.stopPlayback();
    }

    /**
     * Plays the content again from where it was; with no content the player just stays stopped.
     */
    public void resumeContentAfterAdPlayback() {
        // Cleared first, so the content's own onPlay is not passed to the SDK as an ad event.
        mIsAdDisplayed = false;
        if (mContentVideoUrl == null) {
            // Stops any ad still in the player, even though there is no content to show.
            mVideoPlayer.stopPlayback();
            return;
        }
        mVideoPlayer.setVideoPath(mContentVideoUrl);
        // Sought before start. VideoView applies the seek once the new path is prepared.
        mVideoPlayer.seekTo(mSavedContentVideoPosition);
        mVideoPlayer.start();
    }

    /**
     * The SDK puts its ad UI (countdown, "learn more") into this view.
     */
    public ViewGroup getAdUiContainer() {
        return this;
    }

    public VideoAdPlayer getVideoAdPlayer() {
        return mVideoAdPlayer;
    }

    public ContentProgressProvider getContentProgressProvider() {
        return mContentProgressProvider;
    }
}
