/*
 * Drives the small player bar: it mirrors the player's state from PlayInfo events, shows the
 * current item's title, subtitle and cover, and opens per-item option popups for sharing and
 * favourites. onInfo caches each PlayInfo in mPlayInfo, starts or stops two pollers (the on-air
 * song and the webradio playlist), and redraws the play state and, for a new item, the metadata.
 * Poller results come back through the provider listener callbacks and overwrite the texts and
 * cover through updateInterface. Option taps for on-demand content first look up the saved state
 * through RoboSpice; the listener that gets the result builds the popup, and its menu handlers
 * write to the local store and post refresh events on the bus.
 */
package it.garsatix.radiodeejay.fragments;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.PendingRequestListener;
import com.squareup.otto.Subscribe;
import com.todddavies.components.progressbar.ProgressWheel;

import it.garsatix.radiodeejay.GarsatixApplication;
import it.garsatix.radiodeejay.R;
import it.garsatix.radiodeejay.activities.ChitChatActivity;
import it.garsatix.radiodeejay.activities.ExpandedPlayerActivity;
import it.garsatix.radiodeejay.adapters.OptionsAdapter;
import it.garsatix.radiodeejay.bus.GarsatixBusProvider;
import it.garsatix.radiodeejay.bus.events.OptionGarsatixAscoltaDopoRefreshEvent;
import it.garsatix.radiodeejay.bus.events.OptionGarsatixFavProgramRefreshEvent;
import it.garsatix.radiodeejay.models.adv.LayoutType;
import it.garsatix.radiodeejay.models.garsatix.GarsatixPodcast;
import it.garsatix.radiodeejay.models.garsatix.GarsatixWebradio;
import it.garsatix.radiodeejay.models.garsatix.FavAudio;
import it.garsatix.radiodeejay.models.garsatix.FavAudiosResponse;
import it.garsatix.radiodeejay.models.garsatix.FavProgram;
import it.garsatix.radiodeejay.models.garsatix.FavProgramDetail;
import it.garsatix.radiodeejay.models.garsatix.SongDetail;
import it.garsatix.radiodeejay.models.garsatix.WebradioSong;
import it.garsatix.radiodeejay.models.garsatix.responses.GarsatixOnAirProgramResponse;
import it.garsatix.radiodeejay.models.garsatix.responses.GarsatixProgramDetailResponse;
import it.garsatix.radiodeejay.models.garsatix.responses.GarsatixWebradioDetailResponse;
import it.garsatix.radiodeejay.models.dialog.OptionItemType;
import it.garsatix.radiodeejay.models.earone.EarOneNowResponse;
import it.garsatix.radiodeejay.models.player.PlayInfo;
import it.garsatix.radiodeejay.picasso.GarsatixPicassoProvider;
import it.garsatix.radiodeejay.player.MediaPlayerState;
import it.garsatix.radiodeejay.player.PlayerController;
import it.garsatix.radiodeejay.requests.OnAirSongProvider;
import it.garsatix.radiodeejay.requests.WebradioDetailsPlaylistProvider;
import it.garsatix.radiodeejay.spice.requests.FavAudioRequest;
import it.garsatix.radiodeejay.spice.requests.FavDetailProgramRequest;
import it.garsatix.radiodeejay.spice.requests.SetPreferenceDeviceRequest;
import it.garsatix.radiodeejay.utils.DateUtilities;
import it.garsatix.radiodeejay.utils.ShareUtilities;
import it.garsatix.radiodeejay.utils.Utilities;
import it.garsatix.radiodeejay.webtrekk.WebTrekkUtils;

import retrofit.client.Response;

public class MiniPlayerFragment extends BaseFragment implements OnAirSongProvider.OnAirSongProviderListener, WebradioDetailsPlaylistProvider.WebradioDetailsPlaylistProviderListener {
    private View mDoubleeLineContainer;
    private View mSingleLineContainer;
    private View mFunctionContainer;
    private View mMaximizeBtn;
    private TextView mSingleLineTitle;
    private TextView mDoubleLineTitle;
    private TextView mDoubleLineSubtitle;
    private ImageView mCoverIw;
    private ImageView mTogglePLayBtnIw;
    private ProgressWheel mProgressWheel;

    /**
     * Last PlayInfo from the player, shared by the click handlers and the refresh methods.
     * refreshPlayState and refreshPauseState overwrite its mediaPlayerState, so the toggle button
     * can flip before the player reports back.
     */
    private PlayInfo mPlayInfo;

    /**
     * Polls the on-air song. It runs only while the item is DIRETTA; onInfo starts and stops it
     * and onDestroy stops it.
     */
    private OnAirSongProvider onAirSongProvider;
    /**
     * Polls the playlist of the current webradio. It runs only while the item is WEBRADIO and gets
     * its URL from the GarsatixWebradio data.
     */
    private WebradioDetailsPlaylistProvider webradioDetailsPlaylistProvider;
    /**
     * Most recent song reported by the webradio poller. The WEBRADIO option popup is built from
     * it; while it is null that tap does nothing.
     */
    private WebradioSong lastWebradioSong;

    /**
     * Anchor view for every PopupMenu. It is set on each function-button tap, before any lookup
     * starts, so the asynchronous listeners anchor on the button that was tapped.
     */
    View tappedItemView;

    /**
     * Menu layout chosen by a lookup listener just before building its popup, then passed to
     * buildPopUpWithOptionType.
     */
    private OptionsAdapter.OptionType mOptionType;
    /**
     * Saved favourite program found by the reloaded lookup. The REM_FROM_FAV_PROGRAM handler
     * removes it and uses its id and title for the device request.
     */
    private FavProgram mFavProgram;
    /**
     * Listen-later entry for the item in the popup, set either from the ASCOLTA_DOPO list or from
     * a successful podcast lookup. The REM_FROM_FAV_GENERIC handlers remove this entry.
     */
    private FavAudio mFavAudio;
    /**
     * Saved listen-later entry of the reloaded episode, set when the lookup finds one and removed
     * by REM_FROM_FAV_RELOADED.
     */
    private FavAudio mFavAudioReloadedProgram;

    /**
     * Takes no arguments and sets none, so every instance starts empty and waits for PlayInfo.
     */
    public static MiniPlayerFragment newInstance() {
        MiniPlayerFragment fragment = new MiniPlayerFragment();
        return fragment;
    }

    public MiniPlayerFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Inflating with a null parent means the root's layout params from XML are not applied against
     * a container.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_mini_player, null);

        // Both providers share the uncached spice manager and report back to this fragment through
        // the listener interfaces.
        onAirSongProvider = new OnAirSongProvider(getActivity(), this, mUncachedSpiceManager);
        webradioDetailsPlaylistProvider = new WebradioDetailsPlaylistProvider(getActivity(), this, mUncachedSpiceManager);

        mSingleLineContainer = rootView.findViewById(R.id.minip_single_line_text_container);
        mDoubleeLineContainer = rootView.findViewById(R.id.minip_double_line_text_container);
        mFunctionContainer = rootView.findViewById(R.id.minip_function_btn);
        mMaximizeBtn = rootView.findViewById(R.id.minip_maximize_btn);
        mSingleLineTitle = (TextView) rootView.findViewById(R.id.minip_single_line_tv);
        mDoubleLineTitle = (TextView) rootView.findViewById(R.id.minip_double_line_title_tv);
        mDoubleLineSubtitle = (TextView) rootView.findViewById(R.id.minip_double_line_subtitle_tv);
        mTogglePLayBtnIw = (ImageView) rootView.findViewById(R.id.minip_toggle_play_iw);
        mCoverIw = (ImageView) rootView.findViewById(R.id.minip_iw);
        mProgressWheel = (ProgressWheel) rootView.findViewById(R.id.miniplayer_progress);

        // The button reads the cached state, not the player, so the icon and wheel change at once.
        // The refresh methods also write the new state back into mPlayInfo, so the next tap does
        // the opposite action. Before the first PlayInfo has arrived a tap does nothing.
        rootView.findViewById(R.id.minip_toggle_play_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mPlayInfo == null) {
                    return;
                }
                if (mPlayInfo.mediaPlayerState.equals(MediaPlayerState.PLAY)) {
                    PlayerController.pause(mContext);
                    refreshPauseState();
                } else {
                    PlayerController.play(mContext);
                    refreshPlayState();
                }
            }
        });

        // The function button does something different for each item type, driven by
        // mPlayInfo.type.
        mFunctionContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // A tap before any PlayInfo, or with no type, is ignored, since every branch below
                // reads mPlayInfo.
                if (mPlayInfo == null || mPlayInfo.type == null) {
                    return;
                }

                // Stored before the switch so that popups opened later by the asynchronous
                // listeners can anchor to this view.
                tappedItemView = v;

                switch (mPlayInfo.type) {
                    // A live broadcast has no options popup; the button opens the chat screen
                    // instead.
                    case DIRETTA:
                        Intent intent = new Intent(v.getContext(), ChitChatActivity.class);
                        v.getContext().startActivity(intent);
                        break;
                    // Webradio options are built from lastWebradioSong, not from mPlayInfo.data,
                    // because the song changes while the station keeps playing.
                    case WEBRADIO:
                        onOptionMusicPressed();
                        break;
                    case MUSIC:
                        // The cast assumes data matches the type; any other object throws
                        // ClassCastException here.
                        onOptionMusicPressed((SongDetail) mPlayInfo.data);
                        break;
                    case RELOADED:
                        // Starts the asynchronous favourite lookup; the popup appears only when
                        // GetFavProgramRequestListener gets a result.
                        onOptionReloadedPressed((GarsatixProgramDetailResponse) mPlayInfo.data);
                        break;
                    case PODCAST:
                        onOptionPodcastPressed((GarsatixProgramDetailResponse) mPlayInfo.data);
                        break;
                    case ASCOLTA_DOPO:
                        // urlIndex selects which saved audio in the list is playing, and that
                        // entry's options are shown.
                        onOptionPodcastPressed((FavAudiosResponse) mPlayInfo.data, mPlayInfo.urlIndex);
                        break;
                }
            }
        });

        // Opens the full-screen player. Nothing is passed in the intent.
        mMaximizeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, ExpandedPlayerActivity.class);

                // Before Lollipop, scene transitions are not available, so a slide-up window
                // animation is used instead.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
                } else {
                    // The three pairs map the cover, title and subtitle to transition names; the
                    // views in the expanded player need the same names for the shared-element
                    // animation to pair them.
                    ActivityOptionsCompat compat = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(),
                            new Pair<View, String>(mCoverIw, "player:image"),
                            new Pair<View, String>(mDoubleLineTitle, "player:title"),
                            new Pair<View, String>(mDoubleLineSubtitle, "player:subtitle")
                    );

                    ActivityCompat.startActivity(getActivity(), intent, compat.toBundle());
                }

            }
        });

        return rootView;
    }

    /**
     * Stops both pollers when the fragment is destroyed, so they no longer call back into its
     * views.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        onAirSongProvider.stop();
        webradioDetailsPlaylistProvider.stop();
    }

    /**
     * Entry point for player state. Each PlayInfo replaces the cached one, decides which poller
     * runs, and redraws the bar.
     */
    @Subscribe
    public void onInfo(PlayInfo playInfo) {
        // A null post is dropped and the previous state stays.
        if (playInfo == null) {
            return;
        }

        /**
         * If the item currently playing is not equals to the last stored item in mPlayInfo (its data,
         * or its place in a list), this value is set to true. Otherwise it is false, and only the
         * state and the progress of the bar are refreshed.
         */
        boolean isNewItem;

        // No earlier item means the first event always counts as new and fills the texts.
        if (mPlayInfo == null) {
            isNewItem = true;
        } else if (mPlayInfo.data == null || playInfo.data == null) {
            isNewItem = true;
        } else {
            // Same data at another index is still a new item. For example, two episodes of one
            // podcast share the same GarsatixProgramDetailResponse: moving from urlIndex 0 to 1
            // gives isNewItem true.
            isNewItem = !mPlayInfo.data.equals(playInfo.data) || mPlayInfo.urlIndex != playInfo.urlIndex;
        }

        // Stored before the refresh calls, because they read mPlayInfo and write its state back.
        mPlayInfo = playInfo;

        // checkIfExecuting keeps repeated PLAY/PAUSE events from starting the on-air poller twice.
        if (mPlayInfo.type == PlayInfo.PlayInfoType.DIRETTA) {
            if (!onAirSongProvider.checkIfExecuting()) {
                onAirSongProvider.execute();
            }
        } else {
            // Any other type stops the on-air poller, so its results cannot overwrite the texts of
            // an on-demand item.
            onAirSongProvider.stop();
        }

        // Only PLAY and PAUSE refresh the bar. Any other state changes mPlayInfo but leaves the
        // views as they were. The texts are set again only for a new item, so that the song shown
        // by the pollers stays.
        if (mPlayInfo.mediaPlayerState.equals(MediaPlayerState.PLAY)) {
            refreshPlayState();
            if (isNewItem) {
                refreshMetadata();
            }
        } else if (mPlayInfo.mediaPlayerState.equals(MediaPlayerState.PAUSE)){
            refreshPauseState();
            if (isNewItem) {
                refreshMetadata();
            }
        }

        // For every type other than WEBRADIO the playlist poller is stopped and nothing more is
        // done.
        if (mPlayInfo.type != PlayInfo.PlayInfoType.WEBRADIO) {
            webradioDetailsPlaylistProvider.stop();
            return;
        }

        // When the data is not a GarsatixWebradio the poller is neither configured nor started.
        if (mPlayInfo.data instanceof GarsatixWebradio) {
            GarsatixWebradio garsatixWebradio = (GarsatixWebradio)mPlayInfo.data;
            // The URL is set on every event, even when the poller is already running, so a station
            // change takes effect on its next poll.
            webradioDetailsPlaylistProvider.setMetadataUrl(garsatixWebradio.metadataUrl);

            if (!webradioDetailsPlaylistProvider.checkIfExecuting()) {
                webradioDetailsPlaylistProvider.execute();
            }
        }
    }

    /**
     * Draws the paused bar and writes PAUSE into mPlayInfo, so the next toggle tap calls play.
     */
    private void refreshPauseState() {
        mPlayInfo.mediaPlayerState = MediaPlayerState.PAUSE;
        mTogglePLayBtnIw.setImageResource(R.drawable.play_player_small);

        switch (mPlayInfo.type) {
            case MUSIC:
                // progress is treated as a percentage of a 360 degree wheel with integer maths: 50
                // gives 50*360/100 = 180, and 33 gives 11880/100 = 118, truncated.
                int wheelProgress = mPlayInfo.progress*360/100;
                mProgressWheel.setProgress(wheelProgress);
                break;
            case WEBRADIO:
            // Live streams have no known position, so the wheel is emptied and its spinning stops.
            case DIRETTA:
                mProgressWheel.setProgress(0);
                mProgressWheel.stopSpinning();
                break;
            case RELOADED:
                wheelProgress = mPlayInfo.progress*360/100;
                mProgressWheel.setProgress(wheelProgress);
                break;
            case PODCAST:
                wheelProgress = mPlayInfo.progress*360/100;
                mProgressWheel.setProgress(wheelProgress);
                break;
            case ASCOLTA_DOPO:
                wheelProgress = mPlayInfo.progress*360/100;
                mProgressWheel.setProgress(wheelProgress);
                break;
        }
    }

    /**
     * Draws the playing bar and writes PLAY into mPlayInfo, so the next toggle tap calls pause.
     */
    private void refreshPlayState() {
        // The same percentage-to-degrees sums as in refreshPauseState are used below for on-demand
        // types.
        mPlayInfo.mediaPlayerState = MediaPlayerState.PLAY;
        mTogglePLayBtnIw.setImageResource(R.drawable.pause_player_small);

        switch (mPlayInfo.type) {
            case MUSIC:
                int wheelProgress = mPlayInfo.progress*360/100;
                mProgressWheel.setProgress(wheelProgress);
                break;
            case WEBRADIO:
            case DIRETTA:
                mProgressWheel.setProgress(0);
                // For live streams the wheel spins without end instead of showing a position.
                mProgressWheel.spin();
                break;
            case RELOADED:
                wheelProgress = mPlayInfo.progress*360/100;
                mProgressWheel.setProgress(wheelProgress);
                break;
            case PODCAST:
                wheelProgress = mPlayInfo.progress*360/100;
                mProgressWheel.setProgress(wheelProgress);
                break;
            case ASCOLTA_DOPO:
                wheelProgress = mPlayInfo.progress*360/100;
                mProgressWheel.setProgress(wheelProgress);
                break;
        }
    }

    /**
     * Redraws the texts, cover and function icon for a new item. Each case runs only when data has
     * the class expected for its type.
     */
    private void refreshMetadata() {
        if (mPlayInfo.type == null) {
            return;
        }

        // Both buttons are disabled first and re-enabled only inside a matching case. When the
        // type and data do not match, the buttons stay unclickable and the old texts remain.
        mFunctionContainer.setClickable(false);
        mMaximizeBtn.setClickable(false);

        switch (mPlayInfo.type) {
            // Live broadcast: the icon switches to the interact image, and the texts come from the
            // on-air program data.
            case DIRETTA:
                if (mPlayInfo.data instanceof GarsatixOnAirProgramResponse) {
                    ImageView functionIw = (ImageView) mFunctionContainer.findViewById(R.id.function_image);
                    functionIw.setImageResource(R.drawable.interact_player_small);

                    mFunctionContainer.setVisibility(View.VISIBLE);
                    mDoubleeLineContainer.setVisibility(View.VISIBLE);
                    mSingleLineContainer.setVisibility(View.GONE);

                    // Fills title, speakers and cover from the program. The on-air poller replaces
                    // them with the current song once a result arrives.
                    setOnAirProgramData();

                    mFunctionContainer.setClickable(true);
                    mMaximizeBtn.setClickable(true);
                    return;
                }
                break;
            // No texts or cover are set here; the webradio poller fills them through
            // setCurrentSongInRadio.
            case WEBRADIO:
                if (mPlayInfo.data instanceof GarsatixWebradio) {
                    ImageView functionIw = (ImageView) mFunctionContainer.findViewById(R.id.function_image);
                    functionIw.setImageResource(R.drawable.miniplayer_more);

                    mFunctionContainer.setVisibility(View.VISIBLE);
                    mDoubleeLineContainer.setVisibility(View.VISIBLE);
                    mSingleLineContainer.setVisibility(View.GONE);

                    mFunctionContainer.setClickable(true);
                    mMaximizeBtn.setClickable(true);
                    return;
                }
                break;
            case MUSIC:
                if (mPlayInfo.data instanceof SongDetail) {
                    SongDetail song = (SongDetail) mPlayInfo.data;

                    ImageView functionIw = (ImageView) mFunctionContainer.findViewById(R.id.function_image);
                    functionIw.setImageResource(R.drawable.miniplayer_more);

                    mFunctionContainer.setVisibility(View.VISIBLE);
                    mDoubleeLineContainer.setVisibility(View.VISIBLE);
                    mSingleLineContainer.setVisibility(View.GONE);

                    mDoubleLineTitle.setText(song.title);
                    mDoubleLineSubtitle.setText(song.artist);
                    // The Picasso placeholder shows until the cover loads, and stays if it fails
                    // to load.
                    GarsatixPicassoProvider.getPicasso(mContext).load(song.getCoverUrl()).placeholder(R.drawable.placeholder).into(mCoverIw);

                    mFunctionContainer.setClickable(true);
                    mMaximizeBtn.setClickable(true);
                    return;
                }
                break;
            // For a reloaded episode the subtitle is the raw date string of the program.
            case RELOADED:
                if (mPlayInfo.data instanceof GarsatixProgramDetailResponse) {
                    GarsatixProgramDetailResponse reloaded = (GarsatixProgramDetailResponse) mPlayInfo.data;

                    ImageView functionIw = (ImageView) mFunctionContainer.findViewById(R.id.function_image);
                    functionIw.setImageResource(R.drawable.miniplayer_more);

                    mFunctionContainer.setVisibility(View.VISIBLE);
                    mDoubleeLineContainer.setVisibility(View.VISIBLE);
                    mSingleLineContainer.setVisibility(View.GONE);

                    mDoubleLineTitle.setText(reloaded.title);
                    mDoubleLineSubtitle.setText(reloaded.date);
                    GarsatixPicassoProvider.getPicasso(mContext).load(Utilities.getProgrammaImageForList(reloaded.images)).placeholder(R.drawable.placeholder).into(mCoverIw);

                    mFunctionContainer.setClickable(true);
                    mMaximizeBtn.setClickable(true);
                    return;
                }
                break;
            // A podcast item shows the episode title on the first line and program title plus date
            // on the second.
            case PODCAST:
                if (mPlayInfo.data instanceof GarsatixProgramDetailResponse) {
                    GarsatixProgramDetailResponse podcast = (GarsatixProgramDetailResponse) mPlayInfo.data;

                    ImageView functionIw = (ImageView) mFunctionContainer.findViewById(R.id.function_image);
                    functionIw.setImageResource(R.drawable.miniplayer_more);

                    mFunctionContainer.setVisibility(View.VISIBLE);
                    mDoubleeLineContainer.setVisibility(View.VISIBLE);
                    mSingleLineContainer.setVisibility(View.GONE);

                    // urlIndex must be a valid index into podcasts, or get throws
                    // IndexOutOfBoundsException.
                    mDoubleLineTitle.setText(podcast.podcasts.get(mPlayInfo.urlIndex).title);
                    // Program title and date are joined by one space.
                    String subtitle = podcast.title + " " + podcast.date;
                    mDoubleLineSubtitle.setText(subtitle);
                    GarsatixPicassoProvider.getPicasso(mContext).load(Utilities.getProgrammaImageForList(podcast.images)).placeholder(R.drawable.placeholder).into(mCoverIw);

                    mFunctionContainer.setClickable(true);
                    mMaximizeBtn.setClickable(true);
                    return;
                }
                break;
            // Listen-later item: the texts depend on whether the saved audio is a podcast or a
            // reloaded episode.
            case ASCOLTA_DOPO:
                if (mPlayInfo.data instanceof FavAudiosResponse) {
                    FavAudiosResponse favResponse = (FavAudiosResponse) mPlayInfo.data;
                    // urlIndex selects the playing entry in the saved list and must be in range.
                    FavAudio favAudio = favResponse.getFavouriteAudios().get(mPlayInfo.urlIndex);

                    ImageView functionIw = (ImageView) mFunctionContainer.findViewById(R.id.function_image);
                    functionIw.setImageResource(R.drawable.miniplayer_more);

                    mFunctionContainer.setVisibility(View.VISIBLE);

                    // Any layout type other than the two cases below leaves both lines as empty
                    // strings.
                    String titleMin = "";
                    String subTitleMin = "";

                    // A podcast shows its own title and program plus date; a reloaded episode
                    // shows the program title and date only.
                    switch (favAudio.audioLayoutType) {
                        case REAL_AUDIO_PODCAST:
                            titleMin = favAudio.title;
                            subTitleMin = favAudio.garsatixProgramDetailResponse.title + " " +  favAudio.garsatixProgramDetailResponse.date;
                            break;
                        case REAL_AUDIO_RELOADED:
                            titleMin = favAudio.programTitle;
                            subTitleMin = favAudio.garsatixProgramDetailResponse.date;
                            break;
                    }

                    mDoubleeLineContainer.setVisibility(View.VISIBLE);
                    mSingleLineContainer.setVisibility(View.GONE);

                    mDoubleLineTitle.setText(titleMin);
                    mDoubleLineSubtitle.setText(subTitleMin);
                    // The cover always comes from the program attached to the saved audio,
                    // whichever layout it has.
                    GarsatixPicassoProvider.getPicasso(mContext).load(Utilities.getProgrammaImageForList(favAudio.garsatixProgramDetailResponse.images)).placeholder(R.drawable.placeholder).into(mCoverIw);

                    mFunctionContainer.setClickable(true);
                    mMaximizeBtn.setClickable(true);
                    return;
                }
                break;
        }
    }

    /**
     * Shows the options popup for the last song played on the webradio.
     */
    public void onOptionMusicPressed() {
        // Wraps the webradio song in an EarOneNowResponse so that the SongDetail factory and popup
        // code for songs can be reused.
        if (lastWebradioSong != null) {
            EarOneNowResponse earOneNowResponse = new EarOneNowResponse();
            earOneNowResponse.result = lastWebradioSong.convertToEarOneSong();
            onOptionMusicPressed(SongDetail.newInstance(earOneNowResponse));
        }
    }

    /**
     * Shows the options popup for the given song.
     */
    public void onOptionMusicPressed(final SongDetail songDetail) {
        // songDetail must not be null: its singRingSong field is read first.
        Boolean singRingTone = false;

        if (songDetail.singRingSong != null) {
            singRingTone = true;
        }

        // A song with singRingSong data gets the larger menu with the lyrics entry; the branches
        // otherwise differ only in passing singRingSong or null to the share helpers.
        if (singRingTone) {
            // The popup anchors to the function button stored on the last tap.
            PopupMenu popupMenu = new PopupMenu(mContext, tappedItemView);
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Maps the menu item id back to its option type; the ids are those added by
                    // buildPopUpWithOptionType.
                    final OptionItemType optionType = OptionItemType.itemType(item.getItemId());

                    switch (optionType) {
                        case SHARE_SONG_LYRICS:
                            // Shares lyrics together with the song, then tracks a share action for
                            // the song title in the section stored in mPlayInfo.
                            ShareUtilities.shareLyricsSong(mContext, songDetail, songDetail.singRingSong, optionType);
                            WebTrekkUtils.trackAction(mContext, WebTrekkUtils.getShare(mContext, mPlayInfo.playerWebTrekk.section, mPlayInfo.playerWebTrekk.subSection, WebTrekkUtils.Audio.BRANO.getValue(), songDetail.title));
                            // Returning from the switch skips the shared return at the end; both
                            // give false.
                            return false;

                        case SHARE_SMS:
                            ShareUtilities.shareSong(mContext, songDetail, optionType);
                            WebTrekkUtils.trackAction(mContext, WebTrekkUtils.getShare(mContext, mPlayInfo.playerWebTrekk.section, mPlayInfo.playerWebTrekk.subSection, WebTrekkUtils.Audio.BRANO.getValue(), songDetail.title));
                            return false;

                        case FACEBOOK_MESSENGER:
                            ShareUtilities.shareSongOnFacebookMessenger(mContext, songDetail, songDetail.singRingSong);
                            WebTrekkUtils.trackAction(mContext, WebTrekkUtils.getShare(mContext, mPlayInfo.playerWebTrekk.section, mPlayInfo.playerWebTrekk.subSection, WebTrekkUtils.Audio.BRANO.getValue(), songDetail.title));
                            break;

                        case WHATSAPP:
                        case EMAIL:
                            ShareUtilities.shareSong(mContext, songDetail, optionType);
                            break;

                        case COPY_LINK:
                            ShareUtilities.copyLink(mContext, songDetail.mediaUrl);
                            break;

                        case SHARE_FACEBOOK:
                            ShareUtilities.shareSongOnFacebook(mContext, songDetail, songDetail.singRingSong);
                            WebTrekkUtils.trackAction(mContext, WebTrekkUtils.getShare(mContext, mPlayInfo.playerWebTrekk.section, mPlayInfo.playerWebTrekk.subSection, WebTrekkUtils.Audio.BRANO.getValue(), songDetail.title));
                            break;

                        case BUY_SONG:
                            if (songDetail != null) {
                                Utilities.buySongOnPlayStore(mContext, songDetail.artist, songDetail.title);
                                WebTrekkUtils.trackAction(mContext, WebTrekkUtils.getSongBuy(mContext, mPlayInfo.playerWebTrekk.section, mPlayInfo.playerWebTrekk.subSection, songDetail.title));
                            }
                            break;

                    }
                    // Options not listed here, and WhatsApp, email and copy link above, are not
                    // tracked.
                    return false;
                }
            });
            // The menu items are added after the listener is set, then the popup is shown.
            ShareUtilities.buildPopUpWithOptionType(OptionsAdapter.OptionType.SHARE_SHARELYRICS_BUY, popupMenu);
            popupMenu.show();
        } else {
            // Songs without singRingSong get the same handlers without the lyrics entry, and null
            // is passed where the lyrics data went.
            PopupMenu popupMenu = new PopupMenu(mContext, tappedItemView);
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    final OptionItemType optionType = OptionItemType.itemType(item.getItemId());

                    switch (optionType) {
                        case SHARE_SMS:
                            ShareUtilities.shareSong(mContext, songDetail, optionType);
                            WebTrekkUtils.trackAction(mContext, WebTrekkUtils.getShare(mContext, mPlayInfo.playerWebTrekk.section, mPlayInfo.playerWebTrekk.subSection, WebTrekkUtils.Audio.BRANO.getValue(), songDetail.title));
                            return false;

                        case FACEBOOK_MESSENGER:
                            ShareUtilities.shareSongOnFacebookMessenger(mContext, songDetail, null);
                            WebTrekkUtils.trackAction(mContext, WebTrekkUtils.getShare(mContext, mPlayInfo.playerWebTrekk.section, mPlayInfo.playerWebTrekk.subSection, WebTrekkUtils.Audio.BRANO.getValue(), songDetail.title));
                            break;

                        case WHATSAPP:
                        case EMAIL:
                            ShareUtilities.shareSong(mContext, songDetail, optionType);
                            break;

                        case COPY_LINK:
                            ShareUtilities.copyLink(mContext, songDetail.mediaUrl);
                            break;

                        case SHARE_FACEBOOK:
                            ShareUtilities.shareSongOnFacebook(mContext, songDetail, null);
                            WebTrekkUtils.trackAction(mContext, WebTrekkUtils.getShare(mContext, mPlayInfo.playerWebTrekk.section, mPlayInfo.playerWebTrekk.subSection, WebTrekkUtils.Audio.BRANO.getValue(), songDetail.title));
                            break;

                        case BUY_SONG:
                            if (songDetail != null) {
                                Utilities.buySongOnPlayStore(mContext, songDetail.artist, songDetail.title);
                                WebTrekkUtils.trackAction(mContext, WebTrekkUtils.getSongBuy(mContext, mPlayInfo.playerWebTrekk.section, mPlayInfo.playerWebTrekk.subSection, songDetail.title));
                            }
                            break;

                    }
                    return false;
                }
            });
            // SHARE_BUY builds the menu without a lyrics item.
            ShareUtilities.buildPopUpWithOptionType(OptionsAdapter.OptionType.SHARE_BUY, popupMenu);
            popupMenu.show();
        }
    }

    /**
     * Looks up the favourite state of the reloaded episode and then shows its options popup.
     */
    private void onOptionReloadedPressed(final GarsatixProgramDetailResponse garsatixProgramDetailResponse) {
        // If a FavProgramDetail request keyed by this fragment's hashCode is still running, the
        // listener joins it; if not, RoboSpice calls onRequestNotFound, which starts a new lookup.
        mUncachedSpiceManager.addListenerIfPending(FavProgramDetail.class, hashCode(), new GetFavProgramRequestListener(garsatixProgramDetailResponse));
    }

    /**
     * Looks up the listen-later state of the podcast episode and then shows its options popup.
     */
    private void onOptionPodcastPressed(final GarsatixProgramDetailResponse garsatixProgramDetailResponse) {
        // Same pending-or-new pattern as the reloaded lookup, this time for the FavAudio of the
        // playing episode.
        mUncachedSpiceManager.addListenerIfPending(FavAudio.class, hashCode(), new GetFavAudioRequestListener(garsatixProgramDetailResponse));
    }

    /**
     * Shows the options popup for the listen-later item at the given index.
     */
    private void onOptionPodcastPressed(final FavAudiosResponse favAudiosResponse, int index) {
        // No lookup is needed here: the entry is already in the saved list, so its removal menu is
        // shown at once. index must be in range.
        mFavAudio = favAudiosResponse.getFavouriteAudios().get(index);

        // This popup always offers share plus remove-from-listen-later, never add.
        PopupMenu popupMenu = new PopupMenu(mContext, tappedItemView);

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                final OptionItemType optionType = OptionItemType.itemType(item.getItemId());

                switch (optionType) {
                    case SHARE_SMS:
                        // Reloaded and podcast entries use different share helpers; any other
                        // layout type shares nothing but the share is still tracked.
                        if (mFavAudio.audioLayoutType == LayoutType.REAL_AUDIO_RELOADED) {
                            ShareUtilities.shareReloaded(mContext, mFavAudio.garsatixProgramDetailResponse, optionType);
                        } else if (mFavAudio.audioLayoutType == LayoutType.REAL_AUDIO_PODCAST) {
                            ShareUtilities.sharePodcast(mContext, mFavAudio, optionType);
                        }

                        WebTrekkUtils.trackAction(mContext, WebTrekkUtils.getShare(mContext, mPlayInfo.playerWebTrekk.section, mPlayInfo.playerWebTrekk.subSection, WebTrekkUtils.Audio.PODCAST.getValue(), mFavAudio.id));
                        return false;

                    case FACEBOOK_MESSENGER:
                        if (mFavAudio.audioLayoutType == LayoutType.REAL_AUDIO_RELOADED) {
                            ShareUtilities.shareReloadedOnFacebookMessenger(mContext, mFavAudio.garsatixProgramDetailResponse);
                        } else if (mFavAudio.audioLayoutType == LayoutType.REAL_AUDIO_PODCAST) {
                            ShareUtilities.sharePodcastOnFacebookMessenger(mContext, mFavAudio);
                        }

                        WebTrekkUtils.trackAction(mContext, WebTrekkUtils.getShare(mContext, mPlayInfo.playerWebTrekk.section, mPlayInfo.playerWebTrekk.subSection, WebTrekkUtils.Audio.PODCAST.getValue(), mFavAudio.id));
                        break;

                    case WHATSAPP:
                    case EMAIL:
                        if (mFavAudio.audioLayoutType == LayoutType.REAL_AUDIO_RELOADED) {
                            ShareUtilities.shareReloaded(mContext, mFavAudio.garsatixProgramDetailResponse, optionType);
                        } else if (mFavAudio.audioLayoutType == LayoutType.REAL_AUDIO_PODCAST) {
                            ShareUtilities.sharePodcast(mContext, mFavAudio, optionType);
                        }
                        break;

                    case COPY_LINK:
                        // Copy link always uses the program URL of the attached program, whatever
                        // the layout type.
                        ShareUtilities.copyLink(mContext, mFavAudio.garsatixProgramDetailResponse.programUrl);
                        break;

                    case SHARE_FACEBOOK:
                        if (mFavAudio.audioLayoutType == LayoutType.REAL_AUDIO_RELOADED) {
                            ShareUtilities.shareReloadedOnFacebook(mContext, mFavAudio.garsatixProgramDetailResponse);
                        } else if (mFavAudio.audioLayoutType == LayoutType.REAL_AUDIO_PODCAST) {
                            ShareUtilities.sharePodcastOnFacebook(mContext, mFavAudio);
                        }

                        WebTrekkUtils.trackAction(mContext, WebTrekkUtils.getShare(mContext, mPlayInfo.playerWebTrekk.section, mPlayInfo.playerWebTrekk.subSection, WebTrekkUtils.Audio.PODCAST.getValue(), mFavAudio.id));
                        break;

                    case REM_FROM_FAV_GENERIC:
                        // Removes the saved entry stored in mFavAudio when the popup was built.
                        GarsatixApplication.getOrmHelper().removeFavAudio(mFavAudio);

                        Toast.makeText(mContext, mContext.getString(R.string.lbl_removed_from_ascoltadopo), Toast.LENGTH_SHORT).show();

                        // The bus event tells listening screens to reload their listen-later
                        // lists.
                        GarsatixBusProvider.getBus().post(OptionGarsatixAscoltaDopoRefreshEvent.newInstance());
                        break;
                }

                return false;
            }
        });

        // The popup is built and shown at once, with no network call in between.
        ShareUtilities.buildPopUpWithOptionType(OptionsAdapter.OptionType.SHARE_REMOVE_FROM_ASCOLTADOPO, popupMenu);
        popupMenu.show();
    }

    /**
     * On-air poller result: shows the current song, then schedules the switch back to the program.
     */
    @Override
    public void onRequestSuccess(EarOneNowResponse earOneNowResponse) {
        setCurrentSongOnAir(earOneNowResponse);

        // new Handler() binds to the looper of the calling thread, which runs the delayed
        // Runnable.
        Handler handler = new Handler();
        //Refresh after 10 seconds to  the program
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // After 10000 ms the program is shown again, but only while the on-air poller is
                // still running; once stopped, the bar is left alone.
                if (onAirSongProvider.checkIfExecuting()) {
                    setOnAirProgramData();
                }
            }
        }, 10000);
    }

    /**
     * On a failed song lookup the program title, speakers and cover are shown instead.
     */
    @Override
    public void onRequestFailed() {
        setOnAirProgramData();
    }

    /**
     * Sets the current song name and artist on the on air interface.
     */
    private void setCurrentSongOnAir(EarOneNowResponse earOneNowResponse) {
        // result must not be null; its title, artist and cover URL fill the bar.
        String songTitle = earOneNowResponse.result.title;
        String songArtist = earOneNowResponse.result.artist;
        String coverUrl = earOneNowResponse.result.getCoverUrl();

        updateInterface(songTitle, songArtist, coverUrl);
    }

    /**
     * Sets the program title and the speakers list on the on air interface.
     */
    private void setOnAirProgramData() {
        // The cast assumes mPlayInfo.data is a GarsatixOnAirProgramResponse. The callers reach this
        // method in DIRETTA flows.
        String title = ((GarsatixOnAirProgramResponse)mPlayInfo.data).program.name;
        String subtitle = Utilities.serializeListOfSpeakers(((GarsatixOnAirProgramResponse)mPlayInfo.data).speakers);
        String coverUrl = Utilities.getProgrammaImageForOnAir(((GarsatixOnAirProgramResponse)mPlayInfo.data).program.images);

        updateInterface(title, subtitle, coverUrl);
    }

    /**
     * Single place where the pollers write to the bar: both lines and the cover are replaced
     * together.
     */
    private void updateInterface(String title, String subtitle, String coverUrl) {
        mDoubleLineTitle.setText(title);
        mDoubleLineSubtitle.setText(subtitle);

        // The cover is resized to a square whose side is the mini player height, then
        // center-cropped to fill it.
        // Picasso rejects an empty path: a song without a cover keeps the placeholder.
        GarsatixPicassoProvider.getPicasso(mContext).load(TextUtils.isEmpty(coverUrl) ? null : coverUrl).placeholder(R.drawable.placeholder).resize(mContext.getResources().getDimensionPixelSize(R.dimen.miniplayer_height), mContext.getResources().getDimensionPixelSize(R.dimen.miniplayer_height)).centerCrop().into(mCoverIw);
    }

    /**
     * Playlist poller result; songsMap.now holds the current song.
     */
    @Override
    public void onRequestSuccess(GarsatixWebradioDetailResponse response) {
        // A response without songsMap leaves the bar and lastWebradioSong unchanged.
        if (response.songsMap != null) {
            setCurrentSongInRadio(response.songsMap.now);
        }
    }

    /**
     * Sets the current song name and artist on the on air interface.
     */
    private void setCurrentSongInRadio(WebradioSong currentSong) {
        // A null current song keeps the previous texts and the previous lastWebradioSong.
        if (currentSong != null) {
            // Saved before the redraw so that the options popup matches the song on screen.
            lastWebradioSong = currentSong;
            updateInterface(currentSong.title, currentSong.artist, currentSong.coverUrl);
        }
    }

    /**
     * On each resume the player is asked for its info, and PlayInfo replies reach onInfo.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the bar after it has been hidden, since events posted meanwhile may have been
        // missed.
        PlayerController.getInfo(mContext);
    }

    /**
     * Receives the listen-later lookup for a podcast episode and builds the popup from its result.
     */
    private class GetFavAudioRequestListener implements PendingRequestListener<FavAudio> {
        private GarsatixProgramDetailResponse garsatixProgramDetailResponse;
        /**
         * Episode looked up and shared, taken from the podcast list by mPlayInfo.urlIndex when the
         * listener is built.
         */
        private GarsatixPodcast garsatixPodcast;

        public GetFavAudioRequestListener(GarsatixProgramDetailResponse garsatixProgramDetailResponse) {
            this.garsatixProgramDetailResponse = garsatixProgramDetailResponse;
            // urlIndex selects the episode now playing, the one looked up and shared.
            this.garsatixPodcast = garsatixProgramDetailResponse.podcasts.get(mPlayInfo.urlIndex);
        }

        /**
         * On failure no popup is shown and nothing is logged.
         */
        @Override
        public void onRequestFailure(SpiceException e) {

        }

        /**
         * Reached when no matching request was pending: starts a new FavAudioRequest for the
         * episode id.
         */
        @Override
        public void onRequestNotFound() {
            // Looks up the saved entry by the id of the episode chosen in the constructor.
            FavAudioRequest request = new FavAudioRequest(garsatixPodcast.id);
            // The result is never taken from the cache. The new request is keyed by this
            // listener's hashCode, not by the fragment's one that the pending check uses.
            mUncachedSpiceManager.execute(request, hashCode(), DurationInMillis.ALWAYS_EXPIRED, new GetFavAudioRequestListener(garsatixProgramDetailResponse));
        }

        @Override
        public void onRequestSuccess(FavAudio favAudio) {
            // A non-null result means the episode is already saved, so the menu offers removal and
            // mFavAudio holds the entry to remove; null means it offers add.
            if (favAudio != null) {
                mFavAudio = favAudio;
                mOptionType = OptionsAdapter.OptionType.SHARE_REMOVE_FROM_ASCOLTADOPO;
            } else {
                mOptionType = OptionsAdapter.OptionType.SHARE_ADD_TO_ASCOLTADOPO;
            }

            // Runs after the request returns; the anchor is the button stored on the tap that
            // started the lookup.
            PopupMenu popupMenu = new PopupMenu(mContext, tappedItemView);

            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    final OptionItemType optionType = OptionItemType.itemType(item.getItemId());

                    // Every share below uses the episode plus the program title and the program
                    // date parsed with the day/month/year pattern.
                    switch (optionType) {
                        case SHARE_SMS:
                            // After sending, the share is tracked under the podcast audio kind
                            // with the episode id.
                            ShareUtilities.sharePodcast(mContext, garsatixPodcast, garsatixProgramDetailResponse.title, DateUtilities.convertStringToDate(garsatixProgramDetailResponse.date, "dd/MM/yyyy"), optionType);
                            WebTrekkUtils.trackAction(mContext, WebTrekkUtils.getShare(mContext, mPlayInfo.playerWebTrekk.section, mPlayInfo.playerWebTrekk.subSection, WebTrekkUtils.Audio.PODCAST.getValue(), garsatixPodcast.id));
                            return false;

                        case FACEBOOK_MESSENGER:
                            String imageUrl = garsatixProgramDetailResponse.imageUrlDetail;
                            ShareUtilities.sharePodcastOnFacebookMessenger(mContext, garsatixPodcast, garsatixProgramDetailResponse.title, imageUrl, DateUtilities.convertStringToDate(garsatixProgramDetailResponse.date, "dd/MM/yyyy"));
                            WebTrekkUtils.trackAction(mContext, WebTrekkUtils.getShare(mContext, mPlayInfo.playerWebTrekk.section, mPlayInfo.playerWebTrekk.subSection, WebTrekkUtils.Audio.PODCAST.getValue(), garsatixPodcast.id));
                            break;

                        case WHATSAPP:
                        case EMAIL:
                            ShareUtilities.sharePodcast(mContext, garsatixPodcast, garsatixProgramDetailResponse.title, DateUtilities.convertStringToDate(garsatixProgramDetailResponse.date, "dd/MM/yyyy"), optionType);
                            break;

                        case COPY_LINK:
                            ShareUtilities.copyLink(mContext, garsatixProgramDetailResponse.programUrl);
                            break;

                        case SHARE_FACEBOOK:
                            imageUrl = garsatixProgramDetailResponse.imageUrlDetail;
                            ShareUtilities.sharePodcastOnFacebook(mContext, garsatixPodcast, garsatixProgramDetailResponse.title, imageUrl, DateUtilities.convertStringToDate(garsatixProgramDetailResponse.date, "dd/MM/yyyy"));
                            WebTrekkUtils.trackAction(mContext, WebTrekkUtils.getShare(mContext, mPlayInfo.playerWebTrekk.section, mPlayInfo.playerWebTrekk.subSection, WebTrekkUtils.Audio.PODCAST.getValue(), garsatixPodcast.id));
                            break;

                        // Added only when the lookup returned null, since SHARE_ADD_TO_ASCOLTADOPO
                        // is the menu chosen in that case.
                        case ADD_TO_FAV_GENERIC:
                            // A new listen-later entry is built from the podcast now playing and
                            // tagged as podcast layout.
                            FavAudio favAudio = FavAudio.newInstance(
                                    garsatixPodcast.id, garsatixProgramDetailResponse.title, garsatixPodcast.title, garsatixPodcast.file, garsatixPodcast.url
                                    , DateUtilities.convertStringToDate(garsatixProgramDetailResponse.date, "dd/MM/yyyy"), garsatixProgramDetailResponse, LayoutType.REAL_AUDIO_PODCAST);
                            // Stores the new entry locally; no network request is made for
                            // listen-later items.
                            GarsatixApplication.getOrmHelper().addFavAudio(favAudio);

                            Toast.makeText(mContext, mContext.getString(R.string.lbl_saved_to_ascoltadopo), Toast.LENGTH_SHORT).show();

                            WebTrekkUtils.trackAction(mContext, WebTrekkUtils.getSaveFavourite(mContext, mPlayInfo.playerWebTrekk.section, mPlayInfo.playerWebTrekk.subSection, WebTrekkUtils.Audio.PODCAST.getValue(), garsatixPodcast.id));

                            // Listening screens reload their listen-later lists after the add.
                            GarsatixBusProvider.getBus().post(OptionGarsatixAscoltaDopoRefreshEvent.newInstance());
                            break;
                        // Removes mFavAudio, the entry returned by this lookup.
                        case REM_FROM_FAV_GENERIC:
                            GarsatixApplication.getOrmHelper().removeFavAudio(mFavAudio);

                            Toast.makeText(mContext, mContext.getString(R.string.lbl_removed_from_ascoltadopo), Toast.LENGTH_SHORT).show();

                            GarsatixBusProvider.getBus().post(OptionGarsatixAscoltaDopoRefreshEvent.newInstance());

                    }

                    return false;
                }
            });

            // mOptionType was set above from the lookup result and decides between the add and
            // remove items.
            ShareUtilities.buildPopUpWithOptionType(mOptionType, popupMenu);

            popupMenu.show();
        }
    }

    /**
     * Receives the favourite lookup for a reloaded episode; the popup offers sharing plus toggles
     * for the program favourite and for listen-later.
     */
    private class GetFavProgramRequestListener implements PendingRequestListener<FavProgramDetail> {
        private GarsatixProgramDetailResponse garsatixProgramDetailResponse;

        public GetFavProgramRequestListener(GarsatixProgramDetailResponse garsatixProgramDetailResponse) {
            this.garsatixProgramDetailResponse = garsatixProgramDetailResponse;
        }

        /**
         * On failure no popup is shown.
         */
        @Override
        public void onRequestFailure(SpiceException e) {

        }

        @Override
        public void onRequestNotFound() {
            // The request needs both the program id and the reloaded id, so reloaded must be
            // non-null here.
            FavDetailProgramRequest request = new FavDetailProgramRequest(garsatixProgramDetailResponse.id, garsatixProgramDetailResponse.reloaded.id);
            mUncachedSpiceManager.execute(request, hashCode(), DurationInMillis.ALWAYS_EXPIRED, new GetFavProgramRequestListener(garsatixProgramDetailResponse));
        }

        @Override
        public void onRequestSuccess(FavProgramDetail favProgramDetail) {
            // The base menu holds only the share items; the favourite toggles are appended below,
            // after the listener is set.
            mOptionType = OptionsAdapter.OptionType.SHARE_BASE;
            PopupMenu popupMenu = new PopupMenu(mContext, tappedItemView);

            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    final OptionItemType optionType = OptionItemType.itemType(item.getItemId());

                    // Share actions use the program detail; SMS, Messenger and Facebook shares are
                    // tracked under the program type with the program id.
                    switch (optionType) {
                        case SHARE_SMS:
                            ShareUtilities.shareReloaded(mContext, garsatixProgramDetailResponse, optionType);
                            String programId = garsatixProgramDetailResponse.id;
                            WebTrekkUtils.trackAction(mContext, WebTrekkUtils.getShare(mContext, mPlayInfo.playerWebTrekk.section, mPlayInfo.playerWebTrekk.subSection, WebTrekkUtils.Type.PROGRAMMA.getValue(), programId));
                            return false;

                        case FACEBOOK_MESSENGER:
                            ShareUtilities.shareReloadedOnFacebookMessenger(mContext, garsatixProgramDetailResponse);
                            programId = garsatixProgramDetailResponse.id;
                            WebTrekkUtils.trackAction(mContext, WebTrekkUtils.getShare(mContext, mPlayInfo.playerWebTrekk.section, mPlayInfo.playerWebTrekk.subSection, WebTrekkUtils.Type.PROGRAMMA.getValue(), programId));
                            break;

                        case WHATSAPP:
                        case EMAIL:
                            ShareUtilities.shareReloaded(mContext, garsatixProgramDetailResponse, optionType);
                            break;

                        case COPY_LINK:
                            ShareUtilities.copyLink(mContext, garsatixProgramDetailResponse.programUrl);
                            break;

                        case SHARE_FACEBOOK:
                            ShareUtilities.shareReloadedOnFacebook(mContext, garsatixProgramDetailResponse);
                            programId = garsatixProgramDetailResponse.id;
                            WebTrekkUtils.trackAction(mContext, WebTrekkUtils.getShare(mContext, mPlayInfo.playerWebTrekk.section, mPlayInfo.playerWebTrekk.subSection, WebTrekkUtils.Type.PROGRAMMA.getValue(), programId));
                            break;

                        // Offered only when the lookup found no saved favourite program.
                        case ADD_TO_FAV_PROGRAM:
                            // The favourite is built from garsatixOnDemand, not from the episode,
                            // and that id is the one tracked.
                            FavProgram favProgram = FavProgram.newInstance(garsatixProgramDetailResponse.garsatixOnDemand.id, garsatixProgramDetailResponse.garsatixOnDemand.title, garsatixProgramDetailResponse.garsatixOnDemand.images, garsatixProgramDetailResponse.programUrl);
                            programId = garsatixProgramDetailResponse.garsatixOnDemand.id;
                            // Saves locally first, then tells the server about the device's new
                            // preference.
                            GarsatixApplication.getOrmHelper().addFavProgram(favProgram);

                            // true marks the program as preferred; removal below sends false with
                            // the saved program's id and title.
                            enqueSetPreferenceDeviceRequest(favProgram.id, favProgram.title, true);

                            Toast.makeText(mContext, mContext.getString(R.string.lbl_saved_to_fav), Toast.LENGTH_SHORT).show();

                            WebTrekkUtils.trackAction(mContext, WebTrekkUtils.getSaveFavourite(mContext, mPlayInfo.playerWebTrekk.section, mPlayInfo.playerWebTrekk.subSection, WebTrekkUtils.Type.PROGRAMMA.getValue(), programId));

                            // Listening screens reload their favourite program lists.
                            GarsatixBusProvider.getBus().post(OptionGarsatixFavProgramRefreshEvent.newInstance());
                            break;

                        case REM_FROM_FAV_PROGRAM:
                            // Removes mFavProgram, which the lookup stored when it added this menu
                            // item.
                            GarsatixApplication.getOrmHelper().removeFavProgram(mFavProgram);

                            enqueSetPreferenceDeviceRequest(mFavProgram.id, mFavProgram.title, false);

                            Toast.makeText(mContext, mContext.getString(R.string.lbl_removed_from_fav), Toast.LENGTH_SHORT).show();

                            GarsatixBusProvider.getBus().post(OptionGarsatixFavProgramRefreshEvent.newInstance());
                            break;

                        // Saves the reloaded audio for listen-later, tagged with the reloaded
                        // layout and with the program date parsed day/month/year.
                        case ADD_TO_FAV_RELOADED:
                            FavAudio favAudioReloaded = FavAudio.newInstance(
                                    garsatixProgramDetailResponse.reloaded.id, garsatixProgramDetailResponse.title, garsatixProgramDetailResponse.reloaded.title, garsatixProgramDetailResponse.reloaded.file, garsatixProgramDetailResponse.reloaded.url
                                    , DateUtilities.convertStringToDate(garsatixProgramDetailResponse.date, "dd/MM/yyyy"), garsatixProgramDetailResponse, LayoutType.REAL_AUDIO_RELOADED);
                            // Uses addFavAudioReloded rather than addFavAudio, and unlike the
                            // podcast add no tracking call follows.
                            GarsatixApplication.getOrmHelper().addFavAudioReloded(favAudioReloaded);

                            Toast.makeText(mContext, mContext.getString(R.string.lbl_saved_to_ascoltadopo), Toast.LENGTH_SHORT).show();

                            GarsatixBusProvider.getBus().post(OptionGarsatixAscoltaDopoRefreshEvent.newInstance());
                            break;

                        case REM_FROM_FAV_RELOADED:
                            // Removes mFavAudioReloadedProgram, stored when the lookup found a
                            // saved reloaded entry.
                            GarsatixApplication.getOrmHelper().removeFavAudio(mFavAudioReloadedProgram);

                            Toast.makeText(mContext, mContext.getString(R.string.lbl_removed_from_ascoltadopo), Toast.LENGTH_SHORT).show();

                            GarsatixBusProvider.getBus().post(OptionGarsatixAscoltaDopoRefreshEvent.newInstance());
                            break;
                    }

                    return false;
                }
            });

            // Builds the share items; the favourite toggles are appended after them.
            ShareUtilities.buildPopUpWithOptionType(mOptionType, popupMenu);

            // Each favourite entry shows remove when the lookup found a saved item, and add
            // otherwise or when the whole result is null.
            if (favProgramDetail != null && favProgramDetail.favProgram != null) {
                mFavProgram = favProgramDetail.favProgram;
                // The order is the current item count, so the item goes last: with n items in the
                // base menu the two toggles get orders n and n+1.
                popupMenu.getMenu().add(Menu.NONE, OptionItemType.typeId(OptionItemType.REM_FROM_FAV_PROGRAM), popupMenu.getMenu().size(), R.string.lbl_remove_from_fav_program);
            } else {
                popupMenu.getMenu().add(Menu.NONE, OptionItemType.typeId(OptionItemType.ADD_TO_FAV_PROGRAM), popupMenu.getMenu().size(), R.string.lbl_save_to_fav_program);
            }

            // The reloaded toggle is chosen on its own, independent of the program toggle, so any
            // mix of add and remove can appear.
            if (favProgramDetail != null && favProgramDetail.reloadedProgram != null) {
                mFavAudioReloadedProgram = favProgramDetail.reloadedProgram;
                popupMenu.getMenu().add(Menu.NONE, OptionItemType.typeId(OptionItemType.REM_FROM_FAV_RELOADED), popupMenu.getMenu().size(), R.string.lbl_remove_from_fav_reloaded);
            } else {
                popupMenu.getMenu().add(Menu.NONE, OptionItemType.typeId(OptionItemType.ADD_TO_FAV_RELOADED), popupMenu.getMenu().size(), R.string.lbl_save_to_fav_reloaded);
            }

            // Shown only after both toggles are added, so the menu never shows without them.
            popupMenu.show();
        }
    }

    /**
     * Sends the device preference change for a program through the same pending-or-new RoboSpice
     * pattern as the lookups.
     */
    private void enqueSetPreferenceDeviceRequest(String programId, String programName, Boolean setPreference) {
        // A Response request pending under this fragment's hashCode gets the listener; otherwise
        // onRequestNotFound starts a new one.
        mUncachedSpiceManager.addListenerIfPending(Response.class, hashCode(), new SetPreferenceDeviceListener(programId, programName, setPreference));
    }

    /**
     * Carries the program id, name and preference flag from the first check to the request it
     * starts.
     */
    private class SetPreferenceDeviceListener implements PendingRequestListener<Response> {
        String mProgramId;
        String mProgramName;
        Boolean mSetPreference;

        public SetPreferenceDeviceListener(String programId, String programName, Boolean setPreference) {
            mProgramId = programId;
            mProgramName = programName;
            mSetPreference = setPreference;
        }

        /**
         * A failed preference update is only logged at debug level; the local favourite change
         * stays.
         */
        @Override
        public void onRequestFailure(SpiceException spiceException) {
            Log.d("DEVUSER", "Errore: " + spiceException.getMessage());
        }

        @Override
        public void onRequestNotFound() {
            // Builds the request from the values captured when the favourite was added or removed.
            SetPreferenceDeviceRequest request = new SetPreferenceDeviceRequest(mProgramId, mProgramName, mSetPreference);
            // Like the other lookups here, this is keyed by the listener's own hashCode, with an
            // always-expired cache duration.
            mUncachedSpiceManager.execute(request, hashCode(), DurationInMillis.ALWAYS_EXPIRED, new SetPreferenceDeviceListener(mProgramId, mProgramName, mSetPreference));
        }

        /**
         * The server reply is not read; success has no visible effect.
         */
        @Override
        public void onRequestSuccess(Response response) {

        }
    }
}
