/*
 * Plays a Google video preroll ad as a full-screen overlay in activities that derive from this
 * class. showPreroll inflates a hidden video container into the root view and starts an ad request
 * through VideoPlayerController, passing this activity as its AdvPrerollListener. onPrerollStarted
 * then reveals the container and hides the action bar, while onPrerollShown and
 * onPrerollInterrupted take the container down again. The lifecycle and back-key methods act only
 * while videoContainer is non-null: they pause, resume, or let the controller consume the back
 * press.
 */
package it.garsatix.radiodeejay.activities;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import de.akquinet.android.androlog.Log;

import it.garsatix.radiodeejay.GarsatixApplication;
import it.garsatix.radiodeejay.R;
import it.garsatix.radiodeejay.adapters.AdvAdapter;
import it.garsatix.radiodeejay.models.remoteConfig.PrerollItem;
import it.garsatix.radiodeejay.player.PlayerController;
import it.garsatix.radiodeejay.widgets.googlePrerolls.GoogleAdVideoPlayer;
import it.garsatix.radiodeejay.widgets.googlePrerolls.VideoPlayerController;
import it.garsatix.radiodeejay.widgets.googlePrerolls.VideoPlayerWithAdPlayback;

public class BaseVideoPrerollActivity extends BaseActivity implements VideoPlayerController.AdvPrerollListener {

    GoogleAdVideoPlayer mVideoView;
    ViewGroup videoContainer;
    /**
     * Playback position saved in onPause and sought back to in onResume.
     */
    int stopPosition;
    /**
     * The first child of the root view; preroll containers are added to and removed from it.
     */
    ViewGroup mainView;
    VideoPlayerController mGoogleVideoPlayerController;

    @Override
    public void onBackPressed() {

        // With no preroll container the back key behaves normally; otherwise the controller gets
        // the first chance to handle it.
        if(videoContainer == null){
            super.onBackPressed();
        }else{

            if( mGoogleVideoPlayerController == null){
                super.onBackPressed();
            }else {

                // A true result from backIfIsPlaying means the controller handled the press, so
                // the activity stays open.
                if (!mGoogleVideoPlayerController.backIfIsPlaying()) {
                    super.onBackPressed();
                }

            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mainView = (ViewGroup) ((ViewGroup) findViewById(android.R.id.content).getRootView()).getChildAt(0);

    }

    @Override
    public void onPause() {
        super.onPause();

        if (videoContainer == null) {
            return;
        }

        // Only a visible container, meaning the ad has started, has a playback position worth
        // saving.
        if (videoContainer.getVisibility() == View.VISIBLE) {
            if (mVideoView != null) {
                stopPosition = mVideoView.getCurrentPosition();
                mVideoView.pause();
            }
        }

    }

    @Override
    public void onPrerollInterrupted() {

        Log.i("Preroll", "Preroll interrupted");
        getSupportActionBar().show();

        mainView.removeView(videoContainer);
        videoContainer = null;

        // An interrupted preroll also stops the radio player, while a completed one reports to the
        // application through onPrerollViewed instead.
        PlayerController.stop(this);
    }

    @Override
    public void onPrerollShown() {

        Log.i("Preroll", "Preroll shown");
        getSupportActionBar().show();
        mainView.removeView(videoContainer);
        // Clearing the listener keeps any later controller callbacks from reaching this activity
        // once the container is gone.
        mGoogleVideoPlayerController.setListener(null);
        videoContainer = null;

        GarsatixApplication.getInstance().onPrerollViewed(this);
    }

    @Override
    public void onPrerollStarted() {

        Log.i("Preroll", "Preroll started");

        getSupportActionBar().hide();

        if (videoContainer != null) {
            videoContainer.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        if (videoContainer == null) {
            return;
        }

        if (videoContainer.getVisibility() == View.VISIBLE) {

            // A saved position of zero is not restored, so a video paused at its very start stays
            // paused.
            if (stopPosition > 0) {
                mVideoView.seekTo(stopPosition);
                mVideoView.start();
            }
        }

    }

    public boolean showPreroll(String section) {

        // Stays false when there are no advertising units, no preroll, or a preroll that is not
        // Google's; true means an ad request was started, not that an ad will play.
        boolean hasPreroll = false;

        if (GarsatixApplication.getInstance().getRemoteConfig().getAdvertisingUnits() != null) {

            PrerollItem preroll = GarsatixApplication.getInstance().getRemoteConfig().getAdvertisingUnits().getPreroll();

            if (preroll != null) {

                if (preroll.isGoogle) {

                    hasPreroll = true;

                    videoContainer = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.activity_video_player, null);

                    RelativeLayout.LayoutParams videoContainerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

                    videoContainer.setLayoutParams(videoContainerParams);

                    mainView.addView(videoContainer);

                    // Looked up through the activity, which finds the view only because the
                    // container was just added to the hierarchy.
                    mVideoView = (GoogleAdVideoPlayer) findViewById(R.id.video_view);

                    // The container stays hidden until onPrerollStarted makes it visible.
                    videoContainer.setVisibility(View.GONE);

                    VideoPlayerWithAdPlayback videoPlayerWithAdPlayback =
                            (VideoPlayerWithAdPlayback) videoContainer.findViewById(R.id.videoPlayerWithAdPlayback);

                    View googlePlayButtonView = videoContainer.findViewById(R.id.googlePlayButton);

                    View adPlaybackView = videoContainer.findViewById(R.id.videoPlayerWithAdPlayback);

                    ProgressBar progressBar = (ProgressBar) videoContainer.findViewById(R.id.progress);
                    progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);

                    mGoogleVideoPlayerController = new VideoPlayerController(
                            this, videoPlayerWithAdPlayback, googlePlayButtonView, adPlaybackView, "it", progressBar, null, this);

                    // The ad tag URL is built from the configured URL with a random value, site
                    // info, and custom parameters taken from the given section.
                    String videoUrl = PrerollItem.addCustomParams(PrerollItem.addUrlDescriptionInfo(
                            PrerollItem.addUrlInfo(preroll.getUrlWithRand9(), "garsatix.it"), "garsatix.it"),
                            AdvAdapter.getCustomParamsDictionary(section));

                    mGoogleVideoPlayerController.setContentVideo(null);
                    mGoogleVideoPlayerController.setAdTagUrl(videoUrl);

                    mGoogleVideoPlayerController.requestAndPlayAds();

                }

            }

        }

        return hasPreroll;
    }

}
