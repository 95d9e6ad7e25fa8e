/*
 * Drives the full-screen player: it mirrors the PlayInfo state that arrives in the Otto-subscribed
 * onInfo and turns taps into PlayerController commands. onInfo stores the info and starts or stops
 * the live-song poller and the webradio playlist poller by play type. It then redraws the
 * play/pause control and the times, and calls refreshMetadata for titles, cover and which buttons
 * are enabled. The two pollers answer through the listener callbacks, which overwrite title,
 * subtitle and cover with the current song; a live song stays for ten seconds before the on-air
 * program returns. The detail and buy buttons act on whatever getItemForDetail picks from this
 * shared state, so onInfo must have set mPlayInfo before they are tapped.
 */
package it.garsatix.radiodeejay.fragments;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.squareup.otto.Subscribe;

import it.garsatix.radiodeejay.R;
import it.garsatix.radiodeejay.activities.ProgramDetailActivity;
import it.garsatix.radiodeejay.activities.SongDetailActivity;
import it.garsatix.radiodeejay.models.garsatix.GarsatixOnAirProgram;
import it.garsatix.radiodeejay.models.garsatix.GarsatixWebradio;
import it.garsatix.radiodeejay.models.garsatix.FavAudio;
import it.garsatix.radiodeejay.models.garsatix.FavAudiosResponse;
import it.garsatix.radiodeejay.models.garsatix.SongDetail;
import it.garsatix.radiodeejay.models.garsatix.WebradioSong;
import it.garsatix.radiodeejay.models.garsatix.responses.GarsatixOnAirProgramResponse;
import it.garsatix.radiodeejay.models.garsatix.responses.GarsatixProgramDetailResponse;
import it.garsatix.radiodeejay.models.garsatix.responses.GarsatixWebradioDetailResponse;
import it.garsatix.radiodeejay.models.earone.EarOneNowResponse;
import it.garsatix.radiodeejay.models.player.PlayInfo;
import it.garsatix.radiodeejay.picasso.GarsatixPicassoProvider;
import it.garsatix.radiodeejay.player.MediaPlayerState;
import it.garsatix.radiodeejay.player.PlayerController;
import it.garsatix.radiodeejay.requests.OnAirSongProvider;
import it.garsatix.radiodeejay.requests.WebradioDetailsPlaylistProvider;
import it.garsatix.radiodeejay.utils.Utilities;
import it.garsatix.radiodeejay.webtrekk.WebTrekkUtils;
import it.synesthesia.handroix.utils.HdxUiUtility;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Listens to its own seek bar and to both pollers; the two onRequestSuccess overloads are told
 * apart only by their response type.
 */
public class ExpandedPlayerFragment extends BaseFragment implements SeekBar.OnSeekBarChangeListener,
        OnAirSongProvider.OnAirSongProviderListener,
        WebradioDetailsPlaylistProvider.WebradioDetailsPlaylistProviderListener {

    private ImageView mImage;
    /**
     * Play/pause toggle; the refresh methods and the STOP branch of onInfo set its icon to pause
     * while playing and to play otherwise.
     */
    private ImageView mTogglePLayBtnIw;

    private ImageView mNextBtn;
    private ImageView mPrevBtn;

    private ImageView mTextBtn;
    private ImageView mBuyBtn;

    private TextView mTimeElapsed;
    private TextView mTimeRemaining;
    private SeekBar mSeekBar;
    /**
     * Parent of the seek bar and time labels; refreshMetadata shows it for the on-demand types and
     * hides it for live and webradio, which have no seekable position.
     */
    private View mSeekBarContainer;

    private TextView mTitleTv;
    private TextView mSubTitleTv;
    /**
     * Latest state from onInfo, read by every handler here and null until the first event.
     * refreshPlayState and refreshPauseState write its mediaPlayerState directly, so the toggle's
     * next tap already sees the new state before the player reports it.
     */
    private PlayInfo mPlayInfo;

    /**
     * Polls the live song while the type is DIRETTA; built per view in onCreateView and stopped in
     * onDestroy.
     */
    private OnAirSongProvider onAirSongProvider;
    /**
     * Polls the current webradio's playlist; onInfo replaces its metadata URL on every WEBRADIO
     * event.
     */
    private WebradioDetailsPlaylistProvider webradioDetailsPlaylistProvider;
    /**
     * Set when the player reports STOP, cleared when it reports any other state. The next play tap
     * while set starts the stream again from position zero instead of resuming.
     */
    private boolean resetted;
    /**
     * True from each live-song success until its ten-second runnable runs. While true,
     * refreshMetadata leaves the song on screen and getItemForDetail returns lastSongPlayed
     * whatever the play type is.
     */
    private boolean showingOnAirSong = false;

    /**
     * Last live song, converted to SongDetail so the detail and buy buttons can use it; it is kept
     * after the flag clears.
     */
    private SongDetail lastSongPlayed = null;
    /**
     * Last non-null song from the webradio playlist. It stays null until a playlist answer carries
     * a current song, and the buttons then do nothing because instanceof is false for null.
     */
    private WebradioSong lastWebradioSong = null;

    /**
     * No arguments are set; all state arrives later through onInfo.
     */
    public static ExpandedPlayerFragment newInstance() {
        return new ExpandedPlayerFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // With a null parent the root's layout parameters from the XML are not applied; the
        // fragment manager attaches the returned view itself.
        View layoutView = inflater.inflate(R.layout.fragment_expanded_player, null);
        // A new view starts in resume mode; onInfo sets the flag again if the player reports STOP.
        resetted = false;
        // The providers are created per view with this fragment as listener, so their callbacks
        // update the views looked up below.
        onAirSongProvider = new OnAirSongProvider(getActivity(), this, mUncachedSpiceManager);
        webradioDetailsPlaylistProvider = new WebradioDetailsPlaylistProvider(getActivity(), this, mUncachedSpiceManager);

        mImage = (ImageView) layoutView.findViewById(R.id.ivPlayer);
        mTogglePLayBtnIw = (ImageView) layoutView.findViewById(R.id.play_btn);

        mNextBtn = (ImageView) layoutView.findViewById(R.id.next);
        mPrevBtn = (ImageView) layoutView.findViewById(R.id.prev);

        mTextBtn = (ImageView) layoutView.findViewById(R.id.text);
        mBuyBtn = (ImageView) layoutView.findViewById(R.id.buy);

        mTitleTv = (TextView) layoutView.findViewById(R.id.player_title);
        mSubTitleTv = (TextView) layoutView.findViewById(R.id.player_subtitle);

        mTimeElapsed = (TextView) layoutView.findViewById(R.id.player_time_elapsed);
        mTimeRemaining = (TextView) layoutView.findViewById(R.id.player_time_remaining);
        mSeekBarContainer = layoutView.findViewById(R.id.seekbar_container);
        mSeekBar = (SeekBar) layoutView.findViewById(R.id.player_seekbar);
        // Only user drags reach the player; see onProgressChanged.
        mSeekBar.setOnSeekBarChangeListener(this);


        // Chooses one of three actions, checked in this order: after a STOP it starts the stream
        // anew, otherwise a PLAY state pauses and any other state resumes. The refresh calls
        // update mPlayInfo and the icon straight away. Any exception is printed and the tap has no
        // further effect.
        mTogglePLayBtnIw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    if (resetted) {
                        // playNewStream receives mPlayInfo with its position set to zero.
                        mPlayInfo.currentMillis = 0;
                        PlayerController.playNewStream(mContext, mPlayInfo);
                        refreshPlayState();
                        // Cleared after the call, so the following tap pauses or resumes instead
                        // of restarting again.
                        resetted = false;
                    } else if (mPlayInfo.mediaPlayerState.equals(MediaPlayerState.PLAY)) {
                        PlayerController.pause(mContext);
                        refreshPauseState();
                    } else {
                        PlayerController.play(mContext);
                        refreshPlayState();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        mNextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Next and previous go to the controller without checks; refreshMetadata enables
                // them only for a multi-item ASCOLTA_DOPO list.
                PlayerController.next(mContext);
            }
        });

        mPrevBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PlayerController.prev(mContext);
            }
        });


        mTextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Opens a detail screen chosen by the runtime type of getItemForDetail's result.
                // Songs go to SongDetailActivity, while recordings and the on-air program go to
                // ProgramDetailActivity with a sender tag naming which extras are present. A null
                // or any other type does nothing.
                Serializable mObjectForDetail = getItemForDetail();
                if (mObjectForDetail instanceof SongDetail) {
                    Intent intent = new Intent(mContext, SongDetailActivity.class);
                    intent.putExtra("key_song_detail", mObjectForDetail);
                    intent.putExtra("key_sender_section", WebTrekkUtils.Section.MUSICA.getValue());
                    mContext.startActivity(intent);
                } else if (mObjectForDetail instanceof GarsatixProgramDetailResponse) {
                    Intent intent = new Intent(mContext, ProgramDetailActivity.class);
                    GarsatixProgramDetailResponse program = (GarsatixProgramDetailResponse) mObjectForDetail;

                    // Reorders the program's day/month/year text into year, month, day digits with
                    // no separators. If parsing fails, the trace is printed and an empty date is
                    // still sent.
                    String date = "";
                    SimpleDateFormat input = new SimpleDateFormat("dd/MM/yyyy");
                    SimpleDateFormat output = new SimpleDateFormat("yyyyMMdd");
                    try {
                        date = output.format(input.parse(program.date));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    intent.putExtra("garsatix_on_demand", program.garsatixOnDemand);
                    intent.putExtra("garsatix_program_url", program.programUrl);
                    intent.putExtra("key_date", date);
                    intent.putExtra("program_Sender", ProgramDetailActivity.SENDER.MINIPLAYER);
                    startActivity(intent);
                } else if (mObjectForDetail instanceof GarsatixOnAirProgramResponse) {
                    GarsatixOnAirProgram garsatixOnAirProgram = ((GarsatixOnAirProgramResponse) mObjectForDetail).program;
                    Intent intent = new Intent(mContext, ProgramDetailActivity.class);
                    intent.putExtra("onair_program", garsatixOnAirProgram);
                    intent.putExtra("program_Sender", ProgramDetailActivity.SENDER.ONAIR);
                    startActivity(intent);
                } else if (mObjectForDetail instanceof WebradioSong) {
                    Intent intent = new Intent(mContext, SongDetailActivity.class);
                    // Webradio songs are converted, so SongDetailActivity gets a SongDetail under
                    // the same key in both song branches.
                    intent.putExtra("key_song_detail", ((WebradioSong) mObjectForDetail).convertToSongDetail());
                    intent.putExtra("key_sender_section", WebTrekkUtils.Section.MUSICA.getValue());
                    startActivity(intent);
                }
            }
        });

        mBuyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only songs can be bought: a webradio song is first converted to SongDetail, then
                // its artist and title go to Utilities.buySongOnPlayStore. The purchase is tracked
                // with an empty third argument. Programs fall through with no action.
                Serializable mObjectForAction = getItemForDetail();
                if (mObjectForAction instanceof WebradioSong) {
                    mObjectForAction = ((WebradioSong) mObjectForAction).convertToSongDetail();
                }
                if (mObjectForAction instanceof SongDetail) {
                    Utilities.buySongOnPlayStore(mContext, ((SongDetail) mObjectForAction).artist, ((SongDetail) mObjectForAction).title);
                    WebTrekkUtils.trackAction(mContext, WebTrekkUtils.getSongBuy(mContext, WebTrekkUtils.Section.MUSICA.getValue(), "", ((SongDetail) mObjectForAction).title));
                }
            }
        });

        // The names pair these views with views that carry the same names on the other side of a
        // shared-element transition.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ViewCompat.setTransitionName(mImage, "player:image");
            ViewCompat.setTransitionName(mTitleTv, "player:title");
            ViewCompat.setTransitionName(mSubTitleTv, "player:subtitle");
        }


        return layoutView;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops both pollers created in onCreateView so their repeated requests end with the
        // fragment.
        onAirSongProvider.stop();
        webradioDetailsPlaylistProvider.stop();
    }

    /**
     * Picks the object behind the detail and buy buttons: the live song while it is displayed, the
     * last webradio song during webradio play, and otherwise the play data itself. The last branch
     * casts mPlayInfo.data to Serializable. The callers dispatch with instanceof, so null or an
     * unrecognised object leads to no action.
     */
    private Serializable getItemForDetail() {
        if (showingOnAirSong) {
            return lastSongPlayed;
        } else {
            if (mPlayInfo.type.equals(PlayInfo.PlayInfoType.WEBRADIO)) {
                return lastWebradioSong;
            } else {
                return (Serializable) mPlayInfo.data;
            }
        }
    }

    /**
     * Otto calls this for each PlayInfo posted on a bus the fragment is registered on. The steps
     * run in a fixed order: store the info, start or stop each poller, redraw the play state, then
     * refreshMetadata, and every later step reads the mPlayInfo stored first.
     */
    @Subscribe
    public void onInfo(PlayInfo playInfo) {
        this.mPlayInfo = playInfo;
        if (mPlayInfo.type == PlayInfo.PlayInfoType.DIRETTA) {
            // checkIfExecuting keeps repeated DIRETTA events from starting a second run; any other
            // type stops the poller.
            if (!onAirSongProvider.checkIfExecuting()) {
                onAirSongProvider.execute();
            }
        } else {
            onAirSongProvider.stop();
        }

        if (mPlayInfo.type == PlayInfo.PlayInfoType.WEBRADIO) {
            GarsatixWebradio garsatixWebradio = (GarsatixWebradio) mPlayInfo.data;
            // The URL is set before the running check, so switching between webradios hands the
            // new URL even to a provider that is already running.
            webradioDetailsPlaylistProvider.setMetadataUrl(garsatixWebradio.metadataUrl);
            if (!webradioDetailsPlaylistProvider.checkIfExecuting()) {
                webradioDetailsPlaylistProvider.execute();
            }
        } else {
            webradioDetailsPlaylistProvider.stop();
        }

        resetted = false;
        if (mPlayInfo.mediaPlayerState.equals(MediaPlayerState.PLAY)) {
            refreshPlayState();
        } else if (mPlayInfo.mediaPlayerState.equals(MediaPlayerState.PAUSE)) {
            refreshPauseState();
        } else if (mPlayInfo.mediaPlayerState.equals(MediaPlayerState.STOP)) {
            mTogglePLayBtnIw.setImageResource(R.drawable.play_white_light);
            mSeekBar.setProgress(0);

            mTimeElapsed.setText("00" + ":" + "00");

            // Shows the full duration as remaining time, e.g. 185000 ms gives 3 minutes and 185 -
            // 180 = 5 seconds, so "- 03:05".
            String hms = String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(mPlayInfo.durationMillis), TimeUnit.MILLISECONDS.toSeconds(mPlayInfo.durationMillis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(mPlayInfo.durationMillis))
            );
            mTimeRemaining.setText("- " + hms);

            // the next play tap restarts the stream from the beginning
            resetted = true;

        }

        // Runs for every state, STOP included, so titles and buttons follow each event.
        refreshMetadata();

    }

    /**
     * Sets texts, cover, seek bar visibility and button enablement per play type. A null type
     * returns at once. In the four on-demand cases, data of an unexpected class leaves every view
     * as it was.
     */
    private void refreshMetadata() {

        if (mPlayInfo.type == null) {
            return;
        }

        switch (mPlayInfo.type) {
            case ASCOLTA_DOPO:
                if (mPlayInfo.data instanceof FavAudiosResponse) {

                    FavAudiosResponse favList = (FavAudiosResponse) mPlayInfo.data;
                    List<FavAudio> audiosList = favList.getFavouriteAudios();
                    // urlIndex is both the position in this list and, below, the position checked
                    // against urls.length, so the two are expected to line up.
                    FavAudio currentItem = audiosList.get(mPlayInfo.urlIndex);

                    String title = "";
                    String subtitle = "";

                    // Podcasts show the episode title over program title and date, and reloaded
                    // recordings show the program title over the date alone. Any other layout type
                    // leaves both texts empty.
                    switch (currentItem.audioLayoutType) {

                        case REAL_AUDIO_PODCAST:
                            title = currentItem.title;
                            subtitle = currentItem.garsatixProgramDetailResponse.title + " " + currentItem.garsatixProgramDetailResponse.date;
                            break;
                        case REAL_AUDIO_RELOADED:
                            title = currentItem.programTitle;
                            subtitle = currentItem.garsatixProgramDetailResponse.date;
                            break;
                    }


                    mSeekBarContainer.setVisibility(View.VISIBLE);

                    // With three urls, index 0 enables next (0 < 2) and disables previous (0 > 0
                    // is false); index 2 does the reverse. A single url disables both.
                    if (mPlayInfo.urls.length > 1 && mPlayInfo.urlIndex < mPlayInfo.urls.length - 1) {
                        mNextBtn.setEnabled(Boolean.TRUE);
                    } else {
                        mNextBtn.setEnabled(Boolean.FALSE);
                    }

                    if (mPlayInfo.urls.length > 1 && mPlayInfo.urlIndex > 0) {
                        mPrevBtn.setEnabled(Boolean.TRUE);
                    } else {
                        mPrevBtn.setEnabled(Boolean.FALSE);
                    }


                    mTextBtn.setEnabled(Boolean.TRUE);
                    mBuyBtn.setEnabled(Boolean.FALSE);

                    mTitleTv.setText(title);
                    mSubTitleTv.setText(subtitle);

                    // The target is a square, the screen width minus three standard paddings: a
                    // 1080 px width with a 32 px padding gives 1080 - 96 = 984, so 984×984.
                    // centerCrop fills it, and the placeholder shows until the image loads.
                    GarsatixPicassoProvider.getPicasso(mContext).load(Utilities.getProgrammaImageForDetail(currentItem.garsatixProgramDetailResponse.images))
                            .placeholder(R.drawable.placeholder)
                            .resize(HdxUiUtility.getScreenWidth(mContext) - mContext.getResources().getDimensionPixelSize(R.dimen.standardPadding) * 3, HdxUiUtility.getScreenWidth(mContext) - mContext.getResources().getDimensionPixelSize(R.dimen.standardPadding) * 3).centerCrop().into(mImage);
                }
                break;
            case RELOADED:
                if (mPlayInfo.data instanceof GarsatixProgramDetailResponse) {
                    GarsatixProgramDetailResponse garsatixProgramDetailResponse = (GarsatixProgramDetailResponse) mPlayInfo.data;

                    mSeekBarContainer.setVisibility(View.VISIBLE);

                    mNextBtn.setEnabled(Boolean.FALSE);
                    mPrevBtn.setEnabled(Boolean.FALSE);

                    mTextBtn.setEnabled(Boolean.TRUE);
                    mBuyBtn.setEnabled(Boolean.FALSE);

                    mTitleTv.setText(garsatixProgramDetailResponse.title);
                    mSubTitleTv.setText(garsatixProgramDetailResponse.date);
                    GarsatixPicassoProvider.getPicasso(mContext).load(Utilities.getProgrammaImageForDetail(garsatixProgramDetailResponse.images))
                            .placeholder(R.drawable.placeholder)
                            .resize(HdxUiUtility.getScreenWidth(mContext) - mContext.getResources().getDimensionPixelSize(R.dimen.standardPadding) * 3, HdxUiUtility.getScreenWidth(mContext) - mContext.getResources().getDimensionPixelSize(R.dimen.standardPadding) * 3).centerCrop().into(mImage);
                }
                break;
            case DIRETTA:


                // Live play has no seekable position, so times are hidden and skipping is
                // disabled. The text and buy buttons are set by setOnAirProgramData or
                // setCurrentSongOnAir.
                mSeekBarContainer.setVisibility(View.GONE);

                mNextBtn.setEnabled(Boolean.FALSE);
                mPrevBtn.setEnabled(Boolean.FALSE);

                // Shows the program data, unless an on-air song is shown: the poller's timer brings
                // the program back when the song's ten seconds are over.
                if (!showingOnAirSong) {
                    setOnAirProgramData();
                }

                break;
            case WEBRADIO:

                // Title and cover are not set here; setCurrentSongInRadio sets them when the
                // playlist poller answers, and the previous content stays until then.
                mSeekBarContainer.setVisibility(View.GONE);

                mNextBtn.setEnabled(Boolean.FALSE);
                mPrevBtn.setEnabled(Boolean.FALSE);

                mBuyBtn.setEnabled(Boolean.TRUE);
                mTextBtn.setEnabled(Boolean.TRUE);

                break;
            case PODCAST:
                if (mPlayInfo.data instanceof GarsatixProgramDetailResponse) {
                    GarsatixProgramDetailResponse garsatixProgramDetailResponse = (GarsatixProgramDetailResponse) mPlayInfo.data;

                    mSeekBarContainer.setVisibility(View.VISIBLE);

                    mNextBtn.setEnabled(Boolean.FALSE);
                    mPrevBtn.setEnabled(Boolean.FALSE);

                    mTextBtn.setEnabled(Boolean.TRUE);
                    mBuyBtn.setEnabled(Boolean.FALSE);

                    // urlIndex selects the episode from the program's podcast list, while the
                    // subtitle joins program title and date.
                    mTitleTv.setText(garsatixProgramDetailResponse.podcasts.get(mPlayInfo.urlIndex).title);
                    mSubTitleTv.setText(garsatixProgramDetailResponse.title + " " + garsatixProgramDetailResponse.date);

                    GarsatixPicassoProvider.getPicasso(mContext).load(Utilities.getProgrammaImageForDetail(garsatixProgramDetailResponse.images))
                            .placeholder(R.drawable.placeholder)
                            .resize(HdxUiUtility.getScreenWidth(mContext) - mContext.getResources().getDimensionPixelSize(R.dimen.standardPadding) * 3, HdxUiUtility.getScreenWidth(mContext) - mContext.getResources().getDimensionPixelSize(R.dimen.standardPadding) * 3).centerCrop().into(mImage);
                }
                break;

            case MUSIC:
                if (mPlayInfo.data instanceof SongDetail) {
                    SongDetail songDetailResponse = (SongDetail) mPlayInfo.data;

                    mSeekBarContainer.setVisibility(View.VISIBLE);

                    mNextBtn.setEnabled(Boolean.FALSE);
                    mPrevBtn.setEnabled(Boolean.FALSE);

                    mTextBtn.setEnabled(Boolean.TRUE);
                    // Only MUSIC among the on-demand types enables buy, since its data is already
                    // a SongDetail.
                    mBuyBtn.setEnabled(Boolean.TRUE);

                    mTitleTv.setText(songDetailResponse.title);
                    mSubTitleTv.setText(songDetailResponse.artist);

                    GarsatixPicassoProvider.getPicasso(mContext).load(songDetailResponse.getCoverUrl())
                            .placeholder(R.drawable.placeholder)
                            .resize(HdxUiUtility.getScreenWidth(mContext) - mContext.getResources().getDimensionPixelSize(R.dimen.standardPadding) * 3, HdxUiUtility.getScreenWidth(mContext) - mContext.getResources().getDimensionPixelSize(R.dimen.standardPadding) * 3).centerCrop().into(mImage);
                }
                break;
        }

    }

    /**
     * Marks the stored state PLAY and switches the icon to pause. For the four on-demand types it
     * also writes elapsed time, remaining time and seek bar progress from mPlayInfo; live and
     * webradio change only the icon. Exceptions, e.g. from a null type in the switch, are printed
     * and swallowed.
     */
    private void refreshPlayState() {
        try {

            mPlayInfo.mediaPlayerState = MediaPlayerState.PLAY;
            mTogglePLayBtnIw.setImageResource(R.drawable.pause_white_light);

            switch (mPlayInfo.type) {

                case DIRETTA:
                    break;
                case MUSIC:
                    // Minutes, then the seconds left after whole minutes: 65000 ms gives 1 and 65
                    // - 60 = 5, so "01:05".
                    String hms = String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(mPlayInfo.currentMillis), TimeUnit.MILLISECONDS.toSeconds(mPlayInfo.currentMillis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(mPlayInfo.currentMillis))
                    );
                    mTimeElapsed.setText(hms);

                    // Remaining is duration minus position in int milliseconds: 180000 - 65000 =
                    // 115000, shown as "- 01:55".
                    int intTimeRemaining = mPlayInfo.durationMillis - mPlayInfo.currentMillis;
                    String hmss = String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(intTimeRemaining), TimeUnit.MILLISECONDS.toSeconds(intTimeRemaining) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(intTimeRemaining))
                    );
                    mTimeRemaining.setText("- " + hmss);
                    // progress is used as the player reports it, so its scale must match the seek
                    // bar's maximum; the same scale goes back to the player through seek.
                    mSeekBar.setProgress(mPlayInfo.progress);
                    break;
                case ASCOLTA_DOPO:
                    String hmss2 = String.format("%02d:%02d",
                            TimeUnit.MILLISECONDS.toMinutes(mPlayInfo.currentMillis),
                            TimeUnit.MILLISECONDS.toSeconds(mPlayInfo.currentMillis) -
                                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(mPlayInfo.currentMillis))
                    );
                    mTimeElapsed.setText(hmss2);

                    int intTimeRemaining2 = mPlayInfo.durationMillis - mPlayInfo.currentMillis;
                    String hmss3 = String.format("%02d:%02d",
                            TimeUnit.MILLISECONDS.toMinutes(intTimeRemaining2),
                            TimeUnit.MILLISECONDS.toSeconds(intTimeRemaining2) -
                                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(intTimeRemaining2))
                    );

                    mTimeRemaining.setText("- " + hmss3);
                    mSeekBar.setProgress(mPlayInfo.progress);
                    break;
                case RELOADED:

                    int currentTime3 = mPlayInfo.currentMillis;
                    String hms3 = String.format("%02d:%02d",
                            TimeUnit.MILLISECONDS.toMinutes(currentTime3),
                            TimeUnit.MILLISECONDS.toSeconds(currentTime3) -
                                    TimeUnit.MINUTES.toSeconds(
                                            TimeUnit.MILLISECONDS.toMinutes(currentTime3)));
                    mTimeElapsed.setText(hms3);


                    int intTimeRemaining3 = mPlayInfo.durationMillis - mPlayInfo.currentMillis;

                    String hmss11 = String.format("%02d:%02d",
                            TimeUnit.MILLISECONDS.toMinutes(intTimeRemaining3),
                            TimeUnit.MILLISECONDS.toSeconds(intTimeRemaining3) -
                                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(intTimeRemaining3))
                    );

                    mTimeRemaining.setText("- " + hmss11);

                    mSeekBar.setProgress(mPlayInfo.progress);
                    break;

                case PODCAST:
                    int currentTime = mPlayInfo.currentMillis;
                    String hms2 = String.format("%02d:%02d",
                            TimeUnit.MILLISECONDS.toMinutes(currentTime),
                            TimeUnit.MILLISECONDS.toSeconds(currentTime) -
                                    TimeUnit.MINUTES.toSeconds(
                                            TimeUnit.MILLISECONDS.toMinutes(currentTime)));
                    mTimeElapsed.setText(hms2);


                    int intTimeRemaining4 = mPlayInfo.durationMillis - mPlayInfo.currentMillis;

                    String hmss12 = String.format("%02d:%02d",
                            TimeUnit.MILLISECONDS.toMinutes(intTimeRemaining4),
                            TimeUnit.MILLISECONDS.toSeconds(intTimeRemaining4) -
                                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(intTimeRemaining4))
                    );

                    mTimeRemaining.setText("- " + hmss12);

                    mSeekBar.setProgress(mPlayInfo.progress);
                    break;
                case WEBRADIO:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Pause counterpart of refreshPlayState: it marks the state PAUSE, shows the play icon and
     * writes the same times and progress. It has no try/catch, so an exception reaches the caller.
     */
    private void refreshPauseState() {

        mPlayInfo.mediaPlayerState = MediaPlayerState.PAUSE;
        mTogglePLayBtnIw.setImageResource(R.drawable.play_white_light);

        switch (mPlayInfo.type) {
            case DIRETTA:
                break;
            case MUSIC:
                // Minutes are not folded into hours: 3725000 ms gives 62 minutes and 3725 - 3720 =
                // 5 seconds, so "62:05".
                String hms = String.format("%02d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes(mPlayInfo.currentMillis),
                        TimeUnit.MILLISECONDS.toSeconds(mPlayInfo.currentMillis) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(mPlayInfo.currentMillis))
                );
                mTimeElapsed.setText(hms);

                int intTimeRemaining = mPlayInfo.durationMillis - mPlayInfo.currentMillis;
                String hmss = String.format("%02d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes(intTimeRemaining),
                        TimeUnit.MILLISECONDS.toSeconds(intTimeRemaining) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(intTimeRemaining))
                );

                mTimeRemaining.setText("- " + hmss);
                mSeekBar.setProgress(mPlayInfo.progress);
                break;
            case ASCOLTA_DOPO:
                String hmss2 = String.format("%02d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes(mPlayInfo.currentMillis),
                        TimeUnit.MILLISECONDS.toSeconds(mPlayInfo.currentMillis) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(mPlayInfo.currentMillis))
                );
                mTimeElapsed.setText(hmss2);

                int intTimeRemaining2 = mPlayInfo.durationMillis - mPlayInfo.currentMillis;
                String hmss3 = String.format("%02d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes(intTimeRemaining2),
                        TimeUnit.MILLISECONDS.toSeconds(intTimeRemaining2) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(intTimeRemaining2))
                );

                mTimeRemaining.setText("- " + hmss3);

                mSeekBar.setProgress(mPlayInfo.progress);
                break;
            case RELOADED:

                int currentTime3 = mPlayInfo.currentMillis;
                String hms3 = String.format("%02d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes(currentTime3),
                        TimeUnit.MILLISECONDS.toSeconds(currentTime3) -
                                TimeUnit.MINUTES.toSeconds(
                                        TimeUnit.MILLISECONDS.toMinutes(currentTime3)));
                mTimeElapsed.setText(hms3);


                int intTimeRemaining3 = mPlayInfo.durationMillis - mPlayInfo.currentMillis;
                String hmss12 = String.format("%02d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes(intTimeRemaining3),
                        TimeUnit.MILLISECONDS.toSeconds(intTimeRemaining3) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(intTimeRemaining3))
                );

                mTimeRemaining.setText("- " + hmss12);

                mSeekBar.setProgress(mPlayInfo.progress);
                break;

            case PODCAST:
                int currentTime = mPlayInfo.currentMillis;
                String hms2 = String.format("%02d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes(currentTime),
                        TimeUnit.MILLISECONDS.toSeconds(currentTime) -
                                TimeUnit.MINUTES.toSeconds(
                                        TimeUnit.MILLISECONDS.toMinutes(currentTime)));
                mTimeElapsed.setText(hms2);


                int intTimeRemaining4 = mPlayInfo.durationMillis - mPlayInfo.currentMillis;

                String hmss8 = String.format("%02d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes(intTimeRemaining4),
                        TimeUnit.MILLISECONDS.toSeconds(intTimeRemaining4) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(intTimeRemaining4))
                );
                mTimeRemaining.setText("- " + hmss8);

                mSeekBar.setProgress(mPlayInfo.progress);
                break;
            case WEBRADIO:
                break;
        }
    }

    /**
     * Programmatic setProgress calls arrive with fromUser false, so redrawing the bar from player
     * state never sends a seek back.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            PlayerController.seek(mContext, progress);
        }
    }

    /**
     * Nothing is needed at touch start or end, because each user step already seeks, so one drag
     * sends many seeks.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Shows the live song from the poller, marks it as displayed and keeps it for the buttons. A
     * timer then restores the program.
     */
    @Override
    public void onRequestSuccess(EarOneNowResponse earOneNowResponse) {
        setCurrentSongOnAir(earOneNowResponse);
        showingOnAirSong = true;
        // Stored after display so the detail and buy buttons act on the song now shown.
        lastSongPlayed = SongDetail.newInstance(earOneNowResponse);

        // after a while go back to showing the on-air program
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setOnAirProgramData();
                showingOnAirSong = false;
            }
        }, 10 * 1000);
    }

    @Override
    public void onRequestFailed() {
        // A failed poll falls back to the program data and leaves showingOnAirSong as it is.
        setOnAirProgramData();
    }

    /**
     * Enables both song buttons, then shows the live song's title, artist and cover.
     */
    private void setCurrentSongOnAir(EarOneNowResponse earOneNowResponse) {
        mTextBtn.setEnabled(Boolean.TRUE);
        mBuyBtn.setEnabled(Boolean.TRUE);

        updateInterface(earOneNowResponse.result.title, earOneNowResponse.result.artist, earOneNowResponse.result.getCoverUrl());
    }

    /**
     * A null song changes nothing, so both the screen and lastWebradioSong keep the previous song.
     */
    private void setCurrentSongInRadio(WebradioSong webradioSong) {
        if (webradioSong != null) {
            lastWebradioSong = webradioSong;
            updateInterface(webradioSong.title, webradioSong.artist, webradioSong.coverUrl);
        }

    }

    /**
     * Shared by the live song, webradio song and on-air program paths. It writes title and
     * subtitle and loads a square cover sized like the on-demand covers.
     */
    private void updateInterface(String mainText, String secondaryText, String coverImage) {
        mTitleTv.setText(mainText);
        mSubTitleTv.setText(secondaryText);

        // Picasso rejects an empty path: a song without a cover keeps the placeholder.
        GarsatixPicassoProvider.getPicasso(mContext).load(TextUtils.isEmpty(coverImage) ? null : coverImage)
                .placeholder(R.drawable.placeholder)
                .resize(HdxUiUtility.getScreenWidth(mContext) - mContext.getResources().getDimensionPixelSize(R.dimen.standardPadding) * 3, HdxUiUtility.getScreenWidth(mContext) - mContext.getResources().getDimensionPixelSize(R.dimen.standardPadding) * 3).centerCrop().into(mImage);
    }

    /**
     * Sets the buttons to detail only, then shows program name, speakers and on-air image from
     * mPlayInfo.data. When data is not an on-air program response, only the buttons change and the
     * texts stay.
     */
    private void setOnAirProgramData() {

        mTextBtn.setEnabled(Boolean.TRUE);
        mBuyBtn.setEnabled(Boolean.FALSE);

        if (mPlayInfo.data instanceof GarsatixOnAirProgramResponse) {
            updateInterface(((GarsatixOnAirProgramResponse) mPlayInfo.data).program.name,
                    ((GarsatixOnAirProgramResponse) mPlayInfo.data).getSpeakersAsString(),
                    Utilities.getProgrammaImageForOnAir(((GarsatixOnAirProgramResponse) mPlayInfo.data).program.images));
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // Requests the player's info on every resume; onInfo is the handler here that consumes
        // PlayInfo.
        PlayerController.getInfo(mContext);
    }

    @Override
    public void onRequestSuccess(GarsatixWebradioDetailResponse playlistResponse) {

        // A playlist answer that arrives after the type has left WEBRADIO stops the poller instead
        // of updating the screen. A response without songsMap leaves the screen unchanged.
        if (mPlayInfo.type.equals(PlayInfo.PlayInfoType.WEBRADIO)) {
            if (playlistResponse.songsMap != null) {
                setCurrentSongInRadio(playlistResponse.songsMap.now);
            }
        } else {
            webradioDetailsPlaylistProvider.stop();
        }
    }
}
