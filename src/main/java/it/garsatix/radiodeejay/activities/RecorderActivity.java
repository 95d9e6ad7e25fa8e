/*
 * Records a microphone clip of up to 30 seconds into the file whose Uri arrives with
 * ACTION_RECORD, lets the user replay it, and finishes with RESULT_OK on send or RESULT_CANCELED
 * on cancel. One button drives both modes: it toggles recording until a clip exists and then
 * toggles playback, and the two switch methods keep mIsRecording and mIsPlaying from both being
 * true. The recorder and player are created on start and released and nulled on stop, and onPause
 * stops both. When the recorder reaches its maximum duration, playback of the clip starts at once
 * if the music volume is above zero.
 */
package it.garsatix.radiodeejay.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import de.akquinet.android.androlog.Log;

import it.garsatix.radiodeejay.R;

import java.io.IOException;

import org.jetbrains.annotations.Nullable;

public class RecorderActivity extends BaseToolbarActivity {

	/**
	 * Matches the MPEG_4 container chosen in startRecording.
	 */
	public static final String FILE_EXTENSION = ".mp4";
    public static final String ACTION_RECORD = "it.garsatix.radiodeejay.action.RECORD";
    public static final String EXTRA_AUDIO_FILE_URI = "it.garsatix.radiodeejay.extra.audioFileUri";
    /**
     * 30000 ms is 30 seconds; passed to setMaxDuration, and reaching it fires the recorder's info
     * listener.
     */
    private static final int MAXIMUM_TIME_IN_MS = 30000;
    
    /**
     * Kept for the recorder's info listener, which needs the activity as Context for the audio
     * service and the toast.
     */
    Activity instance;
    
    private ImageView mRecorder_btn;
    private TextView mRecorderTv;
    private Button mSendButton = null;
    private Button mCancelButton = null;
    
    private Chronometer mChronometer = null;

    @Nullable
    private MediaRecorder mMediaRecorder = null;
    @Nullable private MediaPlayer mPlayer = null;
    
	@Nullable private Uri mAudioFileUri;
	
	/**
	 * Toggled by the switch methods; the button's current state is recording or playing when these
	 * are true.
	 */
	boolean mIsRecording = false;
	boolean mIsPlaying = false;
	/**
	 * Once a recorded clip is stopped this becomes true, and from then on the main button replays
	 * instead of recording.
	 */
	boolean mReproduceAfterRecording = false;
	/**
	 * Set on the first stop of a recording to enable Send; cleared again if stop finds no audio.
	 */
	boolean mRecordedSomething = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        
        mToolBar.setNavigationIcon(R.drawable.ic_back);
        mToolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
            	onUpSelected();
            }
        });

        setContentView(R.layout.activity_recorder);
        disableMiniPlayer();

        Intent intent = getIntent();
        
        if (intent != null) {
        	Bundle bundle = intent.getExtras();

        	// The Uri is read only for ACTION_RECORD with extras; any other launch leaves it null
        	// and fails below.
        	if (intent.getAction().equals(ACTION_RECORD) && bundle != null) {
        		this.mAudioFileUri = bundle.getParcelable(EXTRA_AUDIO_FILE_URI);
        	}
        }
        
        // Every start method uses this Uri as output or input path, so the activity stops here
        // without it.
        if (mAudioFileUri == null) {
        	throw new RuntimeException("Impossible to start without the File Uri.");
        }
        
        mChronometer = (Chronometer) findViewById(R.id.recorder_chronometer);
        mRecorder_btn = (ImageView) findViewById(R.id.recorder_btn);
        mRecorderTv = (TextView) findViewById(R.id.recorder_tv);

        mRecorder_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!mReproduceAfterRecording) {
					switchRecordStateAndUpdateUI();
				} else {
					switchPlayStateAndUpdateUI();
				}
			}
		});
        
        mSendButton = (Button) findViewById(R.id.recorder_send_button);
        mSendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishWithResult(true);
			}
		});

        mCancelButton = (Button) findViewById(R.id.recorder_cancel_button);
        mCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishWithResult(false);
			}
		});
        
        // Send stays off until a recording has been stopped at least once.
        mSendButton.setEnabled(false);

    }

	private void finishWithResult(boolean isComposed) {
		if (isComposed) {
			setResult(Activity.RESULT_OK);
			finish();
		} else {
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
	}

	/**
	 * Starting playback resets the chronometer to zero so it shows the position in the clip.
	 */
	private void onPlay(boolean start) {
        if (start) {
        	mRecorder_btn.setImageResource(R.drawable.btn_stop);
            mChronometer.setVisibility(View.VISIBLE);
            resetChronometer();
            mRecorderTv.setVisibility(View.GONE);
            startPlaying();
        } else {
        	mRecorder_btn.setImageResource(R.drawable.play_white_light);
            stopPlaying();
        }
    }

    private void onRecord(boolean start) {
        if (start) {
        	mRecorder_btn.setImageResource(R.drawable.btn_stop);
            mRecorderTv.setVisibility(View.GONE);
            startRecording();
        } else {
        	mRecorder_btn.setImageResource(R.drawable.play_white_light);
            mRecorderTv.setText(getString(R.string.recorder_play_start_msg));
            mRecorderTv.setVisibility(View.VISIBLE);
            mChronometer.setVisibility(View.GONE);
            // Send is enabled before stopRecording runs, so stopRecording can turn it off again if
            // the recorder captured no audio.
            if (!mRecordedSomething) {
            	mSendButton.setEnabled(true);
            	mRecordedSomething = true;
            }
            stopRecording();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Both stop methods skip a null recorder or player, but stopRecording still stops the
        // chronometer, updates the replay flag and vibrates.
        stopRecording();
        stopPlaying();
    }

    private void resetChronometer() {
        // The chronometer counts from its base, so setting the base to now makes it show zero.
        mChronometer.setBase(SystemClock.elapsedRealtime());
    }
    
    private void startPlaying() {
        if (this.mAudioFileUri != null) {
        	
            // A new player is created when needed because stopPlaying releases and nulls it.
            if (mPlayer == null)
                mPlayer = new MediaPlayer();
            try {
                mPlayer.setDataSource(mAudioFileUri.getPath());
                mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mPlayer.prepare();
                // At the end of the clip the toggle flips mIsPlaying back to false and releases
                // the player through onPlay(false).
                mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                    public void onCompletion(MediaPlayer mp) {
                    	switchPlayStateAndUpdateUI();
                    }
                });
                mPlayer.start();
                mChronometer.start();
            } catch (IOException e) {
                Log.i("prepare() failed");
            }
        } else {
        	throw new RuntimeException("Impossible to start without the File Uri.");
        }
    }

    private void startRecording() {
        if (this.mAudioFileUri != null) {

        	mChronometer.setVisibility(View.VISIBLE);
            resetChronometer();
            mChronometer.start();
            
        	try {
	            Vibrator vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
	            // A 20 ms buzz marks the start of recording.
	            vibe.vibrate(20);
            } catch (Exception e) {
            	Log.w(this, "Vibrator cannot vibrate.", e);
            	// Doesn't vibrate and it shouldn't crash the activity.
            }
            
            // The listener is attached only to a newly built recorder; stopRecording nulls the
            // recorder, so each recording gets a new one with the listener.
            if (mMediaRecorder == null) {
                mMediaRecorder = new MediaRecorder();
            
                mMediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
					@Override
					public void onInfo(MediaRecorder mediaRecorder, int what, int extra) {
						// With the music volume at zero the clip is not played back; the UI only
						// switches to stopped and a toast explains why.
						if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED
								&& !mReproduceAfterRecording) {
							AudioManager audioManager = (AudioManager) instance.getSystemService(Context.AUDIO_SERVICE);
							
							if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) > 0) {
								switchPlayStateAndUpdateUI();
							} else {
								stopRecordingUpdateUI();
								Toast.makeText(instance, R.string.recorder_volume_zero_no_play, Toast.LENGTH_LONG).show();
							}
							// Forces replay mode after either branch, even if stopRecording found
							// no audio and set it false.
							mReproduceAfterRecording = true;
						}
					}
				});
            }

            // The setters follow the order MediaRecorder requires: source, format, output file,
            // encoder, then prepare and start.
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mMediaRecorder.setOutputFile(mAudioFileUri.getPath());
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mMediaRecorder.setMaxDuration(MAXIMUM_TIME_IN_MS);
            
            try {
                mMediaRecorder.prepare();
            } catch (IOException e) {
                Log.i(this, "prepare() failed", e);
                // start() would throw on an unprepared recorder; stopRecording releases it.
                Toast.makeText(this, R.string.recorder_error_cant_use, Toast.LENGTH_LONG).show();
                return;
            }

            mMediaRecorder.start();
        } else {
        	throw new RuntimeException("Impossible to start without the File Uri.");
        }
    }

    private void stopPlaying() {
        // The chronometer is stopped and reset so the next playback or recording starts its
        // display from zero.
        if (mPlayer != null) {
            mPlayer.stop();
            mChronometer.stop();
            resetChronometer();
            mPlayer.release();
            mPlayer = null;
        }
    }

    private void stopRecording() {
        
        if (mMediaRecorder != null) {
            try {
                mMediaRecorder.stop();
            } catch (RuntimeException e) {
                // No audio data arrived (stopped right after start, or never prepared): the file
                // holds no clip, so there is nothing to send or replay.
                mRecordedSomething = false;
                mSendButton.setEnabled(false);
            }
            // reset and release run even when stop threw, so the recorder is freed in both cases.
            mMediaRecorder.reset();
            mMediaRecorder.release();
            mMediaRecorder = null;
        }
        
        mChronometer.stop();
        
        // Replay mode only once a clip was recorded; leaving via onPause before that keeps the
        // button in record mode.
        mReproduceAfterRecording = mRecordedSomething;
        
        try {
            Vibrator vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            vibe.vibrate(20);
        } catch (Exception e) {
        	Log.w(this, "Vibrator cannot vibrate.", e);
        	// Doesn't vibrate and it shouldn't crash the activity.
        }
    }

    private void switchPlayStateAndUpdateUI() {
        // Any recording is stopped first so recording and playback never overlap; onRecord(false)
        // here also enables Send for the first clip.
        if (mIsRecording) {
    		onRecord(false);
    		mIsRecording = false;
    	}
    	
    	mIsPlaying = !mIsPlaying;
    	onPlay(mIsPlaying);
    }

    private void switchRecordStateAndUpdateUI() {
        // Any playback is stopped first, releasing the player, before the recording state flips.
        if (mIsPlaying) {
    		onPlay(false);
    		mIsPlaying = false;
    	}
    	
    	mIsRecording = !mIsRecording;
    	onRecord(mIsRecording);
	}

    /**
     * Used when maximum duration is hit at zero volume: stops recording like a manual tap but
     * starts no playback.
     */
    private void stopRecordingUpdateUI() {
    	onRecord(false);
		mIsRecording = false;
	}

	/**
	 * Up only finishes; with no setResult call here the caller gets the default RESULT_CANCELED.
	 */
	protected void onUpSelected() {
		finish();
	}
}
