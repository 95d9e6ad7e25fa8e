package it.garsatix.radiodeejay.widgets.googlePrerolls;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * Video view of the preroll: tells its callback when playback starts, pauses, resumes, ends or
 * fails, so the ad SDK can follow the ad.
 */
public class GoogleAdVideoPlayer extends VideoView {

    /**
     * Told of the player's state changes.
     */
    public interface PlayerCallback {
        void onPlay();
        void onPause();
        void onResume();
        void onCompleted();
        void onError();
    }

    /**
     * STOPPED covers never started, completed, failed and stopped. start() reads it to choose
     * between onPlay and onResume.
     */
    private enum PlaybackState {
        STOPPED, PAUSED, PLAYING
    }

    private PlaybackState mPlaybackState = PlaybackState.STOPPED;
    private PlayerCallback mPlayerCallback;

    public GoogleAdVideoPlayer(Context context) {
        super(context);
        init();
    }

    public GoogleAdVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GoogleAdVideoPlayer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // Back to STOPPED, so playing the same view again reports onPlay, not onResume.
                mPlaybackState = PlaybackState.STOPPED;
                if (mPlayerCallback != null) {
                    mPlayerCallback.onCompleted();
                }
            }
        });
        // Returning true keeps VideoView from showing its own error dialog: the callback handles
        // the error.
        setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                mPlaybackState = PlaybackState.STOPPED;
                if (mPlayerCallback != null) {
                    mPlayerCallback.onError();
                }
                return true;
            }
        });
    }

    /**
     * From stopped this is a new playback (onPlay), from paused a resume (onResume).
     */
    @Override
    public void start() {
        super.start();
        // Taken after super.start(). A start while already PLAYING sends no callback.
        PlaybackState oldState = mPlaybackState;
        mPlaybackState = PlaybackState.PLAYING;
        if (mPlayerCallback == null) {
            return;
        }
        if (oldState == PlaybackState.STOPPED) {
            mPlayerCallback.onPlay();
        } else if (oldState == PlaybackState.PAUSED) {
            mPlayerCallback.onResume();
        }
    }

    @Override
    public void pause() {
        super.pause();
        // A pause while stopped or already paused still reaches the VideoView, but no second
        // onPause is sent.
        if (mPlaybackState != PlaybackState.PLAYING) {
            return;
        }
        mPlaybackState = PlaybackState.PAUSED;
        if (mPlayerCallback != null) {
            mPlayerCallback.onPause();
        }
    }

    @Override
    public void stopPlayback() {
        super.stopPlayback();
        // No callback here. The next start() after this reports onPlay.
        mPlaybackState = PlaybackState.STOPPED;
    }

    /**
     * May be null. Every call on it is checked, and the state is tracked either way.
     */
    public void setPlayerCallback(PlayerCallback callback) {
        mPlayerCallback = callback;
    }
}
