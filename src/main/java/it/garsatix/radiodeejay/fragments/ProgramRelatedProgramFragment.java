/*
 * Shows the on-demand content of one program day: a replay episode with a play button and an
 * options popup, a list of podcast rows, and a song playlist fetched asynchronously that can have
 * ad entries mixed in. newInstance stores the day data, program id, date and detail response in
 * fields, and onCreateView builds the replay and podcast rows from them and starts a
 * ProgramPlaylistProvider. The provider's callbacks store the songs, which are only turned into
 * rows once shownInPager has been called. Play taps build a PlayInfo for PlayerController, and
 * onInfo reads PlayInfo events to decide whether this replay holds the player's focus and which
 * icon to show. Each options tap first looks up favourite state through the uncached spice
 * manager, then shows a popup and acts on the chosen item.
 */
package it.garsatix.radiodeejay.fragments;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.PendingRequestListener;
import com.squareup.otto.Subscribe;

import it.garsatix.radiodeejay.GarsatixApplication;
import it.garsatix.radiodeejay.Environment;
import it.garsatix.radiodeejay.R;
import it.garsatix.radiodeejay.activities.ProgramDetailActivity;
import it.garsatix.radiodeejay.activities.SongDetailActivity;
import it.garsatix.radiodeejay.activities.WebViewDetailActivity;
import it.garsatix.radiodeejay.adapters.AdvAdapter;
import it.garsatix.radiodeejay.adapters.OptionsAdapter.OptionType;
import it.garsatix.radiodeejay.bus.GarsatixBusProvider;
import it.garsatix.radiodeejay.bus.events.OptionGarsatixFavProgramRefreshEvent;
import it.garsatix.radiodeejay.models.adv.LayoutType;
import it.garsatix.radiodeejay.models.garsatix.GarsatixAdvObj;
import it.garsatix.radiodeejay.models.garsatix.GarsatixArchiveOnDemandDay;
import it.garsatix.radiodeejay.models.garsatix.GarsatixPodcast;
import it.garsatix.radiodeejay.models.garsatix.FavAudio;
import it.garsatix.radiodeejay.models.garsatix.FavProgram;
import it.garsatix.radiodeejay.models.garsatix.FavProgramDetail;
import it.garsatix.radiodeejay.models.garsatix.SongDetail;
import it.garsatix.radiodeejay.models.garsatix.responses.GarsatixProgramDetailResponse;
import it.garsatix.radiodeejay.models.dialog.OptionItemType;
import it.garsatix.radiodeejay.models.earone.EarOneSong;
import it.garsatix.radiodeejay.models.player.PlayInfo;
import it.garsatix.radiodeejay.models.player.PlayInfo.PlayInfoType;
import it.garsatix.radiodeejay.models.player.PlayerWebTrekk;
import it.garsatix.radiodeejay.models.remoteConfig.GoogleMobileAdsItem;
import it.garsatix.radiodeejay.picasso.GarsatixPicassoProvider;
import it.garsatix.radiodeejay.player.MediaPlayerState;
import it.garsatix.radiodeejay.player.PlayerController;
import it.garsatix.radiodeejay.requests.ProgramPlaylistProvider;
import it.garsatix.radiodeejay.spice.requests.BaseAdvSpiceRequest;
import it.garsatix.radiodeejay.spice.requests.FavAudioRequest;
import it.garsatix.radiodeejay.spice.requests.FavDetailProgramRequest;
import it.garsatix.radiodeejay.spice.requests.SetPreferenceDeviceRequest;
import it.garsatix.radiodeejay.utils.DateUtilities;
import it.garsatix.radiodeejay.utils.ShareUtilities;
import it.garsatix.radiodeejay.utils.Utilities;
import it.garsatix.radiodeejay.webtrekk.WebTrekkUtils;
import it.garsatix.radiodeejay.webtrekk.WebTrekkUtils.Audio;
import it.synesthesia.handroix.uiUtils.HdxImageCircleTransformation;
import it.synesthesia.handroix.utils.HdxUiUtility;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import retrofit.client.Response;

/**
 * Implements the playlist provider listener so that requestSuccess and requestFailed receive the
 * songs for mProgramId on mProgramDate.
 */
public class ProgramRelatedProgramFragment extends BaseFragment implements ProgramPlaylistProvider.ProgramPlaylistProviderListener {

    /**
     * Used to build the replay title, to request the playlist, to fill the detail response's date
     * before playback, and as the date saved with favourite audio.
     */
    private Date mProgramDate;
    /**
     * Shared with the player and the share helpers, and changed in place: date, reloaded and
     * podcasts are overwritten before each play or lookup, so the object holds whatever the last
     * action set.
     */
    private GarsatixProgramDetailResponse mProgramDetailResponse;
    private String mProgramId;
    /**
     * The day's on-demand content; reloaded may be null and podcasts may be null or empty, and a
     * null reloaded keeps the play button disabled.
     */
    private GarsatixArchiveOnDemandDay mGarsatixOnDemand;
    private LinearLayout mReloadContainer;
    private ImageView mPlayBtn;
    LinearLayout mPodcastContainer;
    LinearLayout mPlaylistContainer;
    /**
     * Last PlayInfo received by onInfo; kept but not read elsewhere in this class.
     */
    private PlayInfo mPlayInfo;
    /**
     * True only after onInfo saw a replay stream whose file matches this day's replay; while true,
     * a play tap pauses or resumes instead of starting a new stream.
     */
    private boolean playerFocus;
    /**
     * Makes setPlayListItems build its rows at most once per fragment instance; onDestroy clears
     * it.
     */
    private boolean playlistLoaded = false;

    /**
     * Songs from the provider with any ad entries inserted; set to null when the request fails.
     */
    private List<EarOneSong> mPlaylist;
    /**
     * Set by shownInPager; until then the playlist is stored but not rendered.
     */
    private boolean shownInPager = false;
    View mPodcastHeader;
    /**
     * Anchor for the next popup, overwritten by every options tap before its lookup starts, so the
     * popup appears under the most recent tap.
     */
    View tappedItemView;
    // One listener for the favourite lookup, so the taps made while it runs show one popup
    private GetFavProgramRequestListener mFavProgramRequestListener;
    TextView mPodcastDuration;
    /**
     * Created in onCreateView and reports back through requestSuccess or requestFailed.
     */
    ProgramPlaylistProvider programPlaylistProvider;
    View mPlaylistHeader;



    /**
     * Puts the four values straight into fields; none goes into an arguments Bundle, so they exist
     * only on the instance returned here.
     */
    public static ProgramRelatedProgramFragment newInstance(GarsatixArchiveOnDemandDay onDemandDay, GarsatixProgramDetailResponse programDetailResponse, String idProgramma, Date date) {
        ProgramRelatedProgramFragment f = new ProgramRelatedProgramFragment();
        f.setGarsatixArchiveOnDemandDay(onDemandDay);
        f.setProgramId(idProgramma);
        f.setProgramDate(date);
        f.setProgramDetailResponse(programDetailResponse);
        return f;
    }

    private void setProgramDetailResponse(GarsatixProgramDetailResponse progDetResponse) {
        mProgramDetailResponse = progDetResponse;
    }

    private void setProgramDate(Date date) {
        mProgramDate = date;
    }

    private void setProgramId(String idProgramma) {
        mProgramId = idProgramma;
    }

    private void setGarsatixArchiveOnDemandDay(GarsatixArchiveOnDemandDay onDemandDay) {
        mGarsatixOnDemand = onDemandDay;
    }


    /**
     * Hides the replay container and greys the play icon. mutate() gives this ImageView its own
     * drawable state, so the grey filter does not spread to other views that load the same
     * drawable resource.
     */
    private void disablePlay(){
        mReloadContainer.setVisibility(View.GONE);
        mPlayBtn.getDrawable().mutate().setColorFilter(
                mContext.getResources().getColor(R.color.colorGarsatixLightGray),
                PorterDuff.Mode.SRC_ATOP);
        // A disabled ImageView ignores clicks, so togglePlayReloaded cannot run while no replay is
        // available.
        mPlayBtn.setEnabled(Boolean.FALSE);
    }

    /**
     * Reverses disablePlay: the container is shown again and the grey filter removed.
     */
    private void enablePlay(){
        mReloadContainer.setVisibility(View.VISIBLE);
        mPlayBtn.getDrawable().setColorFilter(null);
        mPlayBtn.setEnabled(Boolean.TRUE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent and returned as the fragment's view; every later findViewById
        // in this method searches this tree.
        View mReloadContentsLayout = inflater.inflate(R.layout.fragment_program_reload_contents, null);
        mReloadContainer = (LinearLayout) mReloadContentsLayout.findViewById(R.id.reloadedContainer);

        mPlayBtn = (ImageView) mReloadContentsLayout.findViewById(R.id.play_btn);
        mPlayBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                togglePlayReloaded();

            }
        });
        // The button starts disabled and is only enabled below once a replay entry is confirmed.
        disablePlay();

        mPodcastContainer = (LinearLayout) mReloadContentsLayout.findViewById(R.id.podcastContainer);
        mPodcastHeader = mReloadContentsLayout.findViewById(R.id.podcastheader);
        // Both section containers start hidden and are shown only when they get content.
        mPodcastContainer.setVisibility(View.GONE);

        mPlaylistContainer = (LinearLayout) mReloadContentsLayout.findViewById(R.id.playlistContainer);
        mPlaylistHeader = mReloadContentsLayout.findViewById(R.id.playlistheader);
        mPlaylistContainer.setVisibility(View.GONE);

        mPodcastDuration = (TextView) mReloadContentsLayout.findViewById(R.id.iv_duration_reloaded);

        // The replay section is active only when the day data and its reloaded entry are both
        // present.
        if ((mGarsatixOnDemand != null) && (mGarsatixOnDemand.reloaded != null)) {
            enablePlay();

            // Options
            mReloadContentsLayout.findViewById(R.id.iv_option_reloaded).setVisibility(View.VISIBLE);
            mReloadContentsLayout.findViewById(R.id.iv_option_reloaded).setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    tappedItemView = v;
                    // The tap only starts the favourite lookup; the popup is built later in
                    // GetFavProgramRequestListener.onRequestSuccess, anchored on tappedItemView.
                    enqueGetFavProgramRequestForDialog(mProgramId);
                }
            });

            // When the replay title is just the program date written as eight digits (year, month,
            // day), it is replaced by the "episode of" label followed by the date with day, month
            // name and year; any other title is shown as it is.
            String reloadedTitle = (!mGarsatixOnDemand.reloaded.title.equals(DateUtilities.convertDateToString(mProgramDate, "yyyyMMdd"))) ? mGarsatixOnDemand.reloaded.title : getResources().getString(R.string.lbl_puntata_del) + " " + DateUtilities.convertDateToString(mProgramDate, "dd MMMM yyyy");
            ((TextView) mReloadContentsLayout.findViewById(R.id.reload_title)).setText(reloadedTitle);

        } else {
            // No replay: the button stays disabled, the title is blank and the options icon is
            // hidden.
            disablePlay();
            ((TextView) mReloadContentsLayout.findViewById(R.id.reload_title)).setText("");
            mReloadContentsLayout.findViewById(R.id.iv_option_reloaded).setVisibility(View.GONE);
        }

        mPodcastContainer.removeAllViews();
        if (mGarsatixOnDemand != null && mGarsatixOnDemand.podcasts != null && mGarsatixOnDemand.podcasts.size() > 0) {
            mPodcastContainer.removeAllViews();
            // The header was found inside this container, so clearing the container detached it;
            // it is added back first so it sits above the podcast rows.
            mPodcastContainer.addView(mPodcastHeader);
            mPodcastContainer.setVisibility(View.VISIBLE);

            // One row per podcast, in list order; the loop index is what the row's tag stores.
            for (int i = 0; i < mGarsatixOnDemand.podcasts.size(); i++) {
                final GarsatixPodcast podcast = mGarsatixOnDemand.podcasts.get(i);

                // Each row is inflated without a parent and attached to the container at the end
                // of the iteration.
                View v = inflater.inflate(R.layout.fragment_program_detail_podcast, null);
                ((TextView) v.findViewById(R.id.podcastTitle)).setText(podcast.title);
                // The tag carries the podcast's index, which the click handler uses to pick the
                // entry in mGarsatixOnDemand.podcasts.
                v.findViewById(R.id.singlePodcastContainer).setTag(Integer.valueOf(i));
                // The handler reads the index back from the clicked view's tag and passes it to
                // startPlayPodcast.
                v.findViewById(R.id.singlePodcastContainer).setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        startPlayPodcast((Integer) v.getTag());

                    }
                });

                // Options
                v.findViewById(R.id.iv_option_podcast).setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        tappedItemView = v;
                        // The podcast is captured as a final local, so each row's options tap
                        // looks up its own entry.
                        enqueGetFavAudioRequestForDialog(podcast);
                    }
                });

                mPodcastContainer.addView(v);
            }
        } else {
            mPodcastContainer.setVisibility(View.GONE);
        }

        // The playlist is requested on every view creation; the result comes in through
        // requestSuccess or requestFailed, possibly before shownInPager has been called.
        programPlaylistProvider = new ProgramPlaylistProvider(this, mProgramId , mProgramDate);
        programPlaylistProvider.getPlaylist();

        return mReloadContentsLayout;
    }


    @Override
    public void onDestroy() {
        // Cleared so that a new view built for this instance can render the playlist again.
        playlistLoaded = false;
        super.onDestroy();
    }

    /**
     * Does nothing when the day data or detail response is missing. When this replay does not hold
     * focus it starts a new stream; when it does, it only toggles play and pause on the current
     * stream.
     */
    private void togglePlayReloaded() {
        if ((mGarsatixOnDemand == null) || (mProgramDetailResponse == null))
            return;

        if (!playerFocus) {
            if (mGarsatixOnDemand.reloaded==null){
                // Reached only if reloaded went null after the view was built, since the button
                // stays disabled when it is null at creation.
                Toast.makeText(mContext, "Puntata non disponibile", Toast.LENGTH_SHORT).show();
                return;
            }
            // The date, in day/month/year form with slashes, and the replay are written onto the
            // shared response so the player's data and later shares carry this day's episode.
            mProgramDetailResponse.date = DateUtilities.convertDateToString(mProgramDate, "dd/MM/yyyy");
            mProgramDetailResponse.reloaded = mGarsatixOnDemand.reloaded;
            PlayInfo info = new PlayInfo();
            info.type = PlayInfoType.RELOADED;
            info.section ="sezione=programma";
            // A single-URL array with index 0: the replay is played as one file.
            info.urls = new String[1];
            info.urls[0] = mGarsatixOnDemand.reloaded.file;
            info.urlIndex = 0;
            info.data = mProgramDetailResponse;
            PlayerWebTrekk playerWebTrekk = new PlayerWebTrekk();
            // Both casts need the host activity to be a ProgramDetailActivity; any other host
            // throws ClassCastException at this point.
            playerWebTrekk.section = ((ProgramDetailActivity)getActivity()).sectionSender;
            playerWebTrekk.subSection = ((ProgramDetailActivity)getActivity()).subSectionSender;
            playerWebTrekk.audio = Audio.PUNTATA.getValue();
            playerWebTrekk.id =mGarsatixOnDemand.reloaded.id;
            info.playerWebTrekk = playerWebTrekk;
            // onInfo later sees a RELOADED PlayInfo with this file and sets playerFocus, which
            // turns the next tap into a toggle.
            PlayerController.playNewStream(mContext, info);
        } else {
            PlayerController.togglePlay(mContext);
        }
    }

    /**
     * Reads the chosen podcast by the index stored in the row's tag, so it needs
     * mGarsatixOnDemand.podcasts and mProgramDetailResponse to be non-null. The response's
     * podcasts are replaced by a one-element list, so the player's data names only the podcast
     * that was tapped.
     */
    private void startPlayPodcast(int podcastIndex) {
        mProgramDetailResponse.date = DateUtilities.convertDateToString(mProgramDate, "dd/MM/yyyy");
        List<GarsatixPodcast> list = new ArrayList<GarsatixPodcast>();
        list.add(mGarsatixOnDemand.podcasts.get(podcastIndex));
        mProgramDetailResponse.podcasts = list;
        PlayInfo info = new PlayInfo();
        info.type = PlayInfoType.PODCAST;
        info.section ="sezione=programma";
        info.urls = new String[1];
        // As with the replay, one URL at index 0; the tracking id is taken from the same podcast
        // entry.
        info.urls[0] = mGarsatixOnDemand.podcasts.get(podcastIndex).file;
        info.urlIndex = 0;
        info.data = mProgramDetailResponse;
        PlayerWebTrekk playerWebTrekk = new PlayerWebTrekk();
        playerWebTrekk.section = ((ProgramDetailActivity)getActivity()).sectionSender;
        playerWebTrekk.subSection = ((ProgramDetailActivity)getActivity()).subSectionSender;
        playerWebTrekk.audio = Audio.PODCAST.getValue();
        playerWebTrekk.id =mGarsatixOnDemand.podcasts.get(podcastIndex).id;
        info.playerWebTrekk = playerWebTrekk;
        PlayerController.playNewStream(mContext, info);
    }

    /**
     * Formats a length in milliseconds as hours and zero-padded minutes, dropping seconds through
     * integer division: 5,430,000 ms is 5430 s, giving h = 1 and m = 1830 / 60 = 30, so "1:30";
     * 3,900,000 ms gives h = 1 and m = 5, so "1:05". A null length hides the label.
     */
    private void setPlaybackLengthLabel(Integer milli, View singleItemContainer) {
        Integer seconds = null;
        if (milli == null) {
            mPodcastDuration.setVisibility(View.GONE);
            return;
        }
        seconds = milli / 1000;
        Integer h = seconds / 3600;
        Integer m = (seconds % 3600) / 60;

        // Minutes from 0 to 9 get a leading zero; hours are not padded, so 36,000,000 ms shows as
        // "10:00".
        String value = h + ":" + (m <= 9 ? "0" + m : "" + m);
        mPodcastDuration.setText(value);
        mPodcastDuration.setVisibility(View.VISIBLE);
    }


    /**
     * Otto handler for player state. It decides playerFocus and switches the play button between
     * play and pause icons, depending on whether the current stream is this day's replay.
     */
    @Subscribe
    public void onInfo(PlayInfo info) {
        mPlayInfo = info;
        // Any stream that is not a replay clears focus and returns at once, leaving the icon as it
        // was.
        if (PlayInfoType.RELOADED.equals(mPlayInfo.type) == false) {
            playerFocus = false;
            return;
        }
        // A replay whose data is not a program detail response is ignored, and playerFocus stays
        // unchanged.
        if (!(mPlayInfo.data instanceof GarsatixProgramDetailResponse))
            return;
        GarsatixProgramDetailResponse detailResponse = ((GarsatixProgramDetailResponse) mPlayInfo.data);

        // With no replay for this day, nothing can match, so focus is cleared and the play icon is
        // shown.
        if ((mGarsatixOnDemand == null) || (mGarsatixOnDemand.reloaded == null)) {
            mPlayBtn.setImageResource(R.drawable.play_dark);
            playerFocus = false;
            return;
        }

        // Replays are matched by file URL, so another day's or another program's replay resets the
        // icon and focus.
        if (detailResponse.reloaded.file.equals(mGarsatixOnDemand.reloaded.file) == false) {
            mPlayBtn.setImageResource(R.drawable.play_dark);
            playerFocus = false;
            return;
        }

        playerFocus = true;

        // Only the PLAY state shows the pause icon; any other state, such as paused or stopped,
        // shows play.
        if (mPlayInfo.mediaPlayerState.equals(MediaPlayerState.PLAY))
            mPlayBtn.setImageResource(R.drawable.pause_dark);
        else
            mPlayBtn.setImageResource(R.drawable.play_dark);
    }

    /**
     * The listener is created on the first tap and reused afterwards, keeping the programId it was
     * built with. addListenerIfPending attaches it to a running FavProgramDetail request under the
     * fragment's hash code, or calls its onRequestNotFound when none is running.
     */
    private void enqueGetFavProgramRequestForDialog(String programId) {
        if (mFavProgramRequestListener == null)
            mFavProgramRequestListener = new GetFavProgramRequestListener(programId);
        mUncachedSpiceManager.addListenerIfPending(FavProgramDetail.class, hashCode(), mFavProgramRequestListener);
    }

    /**
     * Runs the replay's favourite lookup and, on success, builds and shows the options popup for
     * the replay.
     */
    private class GetFavProgramRequestListener implements PendingRequestListener<FavProgramDetail> {
        private String programId;

        public GetFavProgramRequestListener(String programId) {
            this.programId = programId;
        }

        /**
         * Failures are dropped, so the tap shows no popup and no message.
         */
        @Override
        public void onRequestFailure(SpiceException spiceException) {
        }

        /**
         * No matching request was running, so a fresh uncached request is started. An
         * always-expired cache duration means the result is not taken from the cache.
         */
        @Override
        public void onRequestNotFound() {
            // Copies the day's replay onto the shared response before the lookup, so the menu
            // actions below read this day's episode.
            mProgramDetailResponse.reloaded = mGarsatixOnDemand.reloaded;

            // Stays empty when the response has no replay entry.
            String reloadedId = "";
            if (mProgramDetailResponse != null) {
                if (mProgramDetailResponse.reloaded != null)
                    reloadedId = mProgramDetailResponse.reloaded.id;
            }
            FavDetailProgramRequest mFavDetailProgramRequest = new FavDetailProgramRequest(programId, reloadedId);
            // Uses the fragment's hash code, the same key addListenerIfPending checks, so taps
            // made while this request runs attach to it. Passing this sends the result back to the
            // same listener.
            mUncachedSpiceManager.execute(mFavDetailProgramRequest, ProgramRelatedProgramFragment.this.hashCode(), DurationInMillis.ALWAYS_EXPIRED, this);
        }

        @Override
        public void onRequestSuccess(final FavProgramDetail favProgramDetail) {
            // Replay popups always start from the base share items; the add or remove item is
            // appended below.
            OptionType mOptionType = OptionType.SHARE_BASE;
            PopupMenu mPopupMenu = new PopupMenu(mContext, tappedItemView);
            mPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    // The menu item id is mapped back to its OptionItemType; the switches below
                    // act on that type.
                    OptionItemType mClickedItemType = OptionItemType.itemType(menuItem.getItemId());

                    // Built on every click from the shared response, but used only by the add and
                    // remove program cases.
                    FavProgram mFavProgram = FavProgram.newInstance(mProgramDetailResponse.id, mProgramDetailResponse.title, mProgramDetailResponse.images, mProgramDetailResponse.programUrl);

                    switch (mClickedItemType) {
                        case SHARE_FACEBOOK:
                        case SHARE_SMS:
                        case FACEBOOK_MESSENGER:
                            // The inner switch picks the share helper for each of the three share
                            // types; all three then record the same share tracking action.
                            switch (OptionItemType.itemType(menuItem.getItemId())) {
                                case SHARE_FACEBOOK:
                                    ShareUtilities.shareReloadedOnFacebook(mContext, mProgramDetailResponse);
                                    break;
                                case SHARE_SMS:
                                    ShareUtilities.shareReloaded(mContext, mProgramDetailResponse, OptionItemType.SHARE_SMS);
                                    break;
                                case FACEBOOK_MESSENGER:
                                    ShareUtilities.shareReloadedOnFacebookMessenger(mContext, mProgramDetailResponse);
                                    break;
                            }
                            WebTrekkUtils.trackAction(mContext, WebTrekkUtils.getShare(mContext, ((ProgramDetailActivity)getActivity()).sectionSender, ((ProgramDetailActivity)getActivity()).subSectionSender, WebTrekkUtils.Type.PROGRAMMA.getValue(), mProgramId));
                            break;

                        case COPY_LINK:
                            ShareUtilities.copyLink(mContext, mProgramDetailResponse.programUrl);
                            break;
                        case EMAIL:
                        case WHATSAPP:
                            ShareUtilities.shareReloaded(mContext, mProgramDetailResponse, mClickedItemType);
                            break;
                        case ADD_TO_FAV_PROGRAM:
                            // Stores the program as a favourite, sends the device preference with
                            // true, and posts a refresh event so other listeners reload their
                            // favourite lists.
                            GarsatixApplication.getInstance().getOrmHelper().addFavProgram(mFavProgram);
                            // Invio preferenza device per le notifiche
                            enqueSetPreferenceDeviceRequest(mFavProgram.id, mFavProgram.title, Boolean.TRUE);
                            // mess de feedback
                            Toast.makeText(mContext, mContext.getString(R.string.lbl_saved_to_fav), Toast.LENGTH_SHORT).show();
                            // WebTrekk
                            WebTrekkUtils.trackAction(mContext, WebTrekkUtils.getSaveFavourite(mContext, ((ProgramDetailActivity)getActivity()).sectionSender, ((ProgramDetailActivity)getActivity()).subSectionSender, WebTrekkUtils.Type.PROGRAMMA.getValue(), ""));
                            //Event
                            GarsatixBusProvider.getBus().post(OptionGarsatixFavProgramRefreshEvent.newInstance());
                            break;
                        case REM_FROM_FAV_PROGRAM:
                            // Mirrors the add case with false, but records no tracking action.
                            GarsatixApplication.getInstance().getOrmHelper().removeFavProgram(mFavProgram);
                            // Invio preferenza device per le notifiche
                            enqueSetPreferenceDeviceRequest(mFavProgram.id, mFavProgram.title, Boolean.FALSE);
                            // mess de feedback
                            Toast.makeText(mContext, mContext.getString(R.string.lbl_removed_from_fav), Toast.LENGTH_SHORT).show();
                            GarsatixBusProvider.getBus().post(OptionGarsatixFavProgramRefreshEvent.newInstance());
                            break;
                        case ADD_TO_FAV_RELOADED:
                            // Builds the saved entry from the replay on the shared response; this
                            // item is only added to the menu when that replay is non-null.
                            FavAudio favAudio = FavAudio.newInstance(
                                    mProgramDetailResponse.reloaded.id,
                                    mProgramDetailResponse.title,
                                    mProgramDetailResponse.reloaded.title,
                                    mProgramDetailResponse.reloaded.file,
                                    mProgramDetailResponse.reloaded.url,
                                    mProgramDate,
                                    mProgramDetailResponse,
                                    LayoutType.REAL_AUDIO_RELOADED);
                            GarsatixApplication.getInstance().getOrmHelper().addFavAudioReloded(favAudio);
                            Toast.makeText(mContext, mContext.getString(R.string.lbl_saved_to_ascoltadopo), Toast.LENGTH_SHORT).show();
                            break;
                        case REM_FROM_FAV_RELOADED:
                            // Removes the entry returned by the lookup rather than building a new
                            // one from the replay.
                            GarsatixApplication.getInstance().getOrmHelper().removeFavAudio(favProgramDetail.reloadedProgram);
                            Toast.makeText(mContext, mContext.getString(R.string.lbl_removed_from_ascoltadopo), Toast.LENGTH_SHORT).show();
                            break;
                    }
                    // Returning false reports the click as not consumed.
                    return false;
                }
            });
            // The base items come first; at most one replay item is then appended at the end,
            // using the current item count as its order. A saved replay gives the remove item, an
            // unsaved but present replay gives the add item, and no replay gives neither.
            ShareUtilities.buildPopUpWithOptionType(mOptionType, mPopupMenu);
            if (favProgramDetail != null && favProgramDetail.reloadedProgram != null) {
                mPopupMenu.getMenu().add(Menu.NONE, OptionItemType.typeId(OptionItemType.REM_FROM_FAV_RELOADED), mPopupMenu.getMenu().size(), R.string.lbl_remove_from_fav_reloaded);
            } else if (mProgramDetailResponse != null && mProgramDetailResponse.reloaded != null) {
                mPopupMenu.getMenu().add(Menu.NONE, OptionItemType.typeId(OptionItemType.ADD_TO_FAV_RELOADED), mPopupMenu.getMenu().size(), R.string.lbl_save_to_fav_reloaded);
            }
            mPopupMenu.show();
        }

        /**
         * Here hashCode() is the GetFavProgramRequestListener instance's own hash, not the
         * fragment's, so preference requests use a different key from the favourite lookup.
         */
        private void enqueSetPreferenceDeviceRequest(String idPreferenza, String namePreferenza, Boolean isAdded) {
            mUncachedSpiceManager.addListenerIfPending(Response.class, hashCode(), new SetPreferenceDeviceListener(idPreferenza, namePreferenza, isAdded));
        }


        /**
         * Sends the favourite flag for one program, carrying the id, name and flag given to its
         * constructor.
         */
        private class SetPreferenceDeviceListener implements PendingRequestListener<Response> {
            String mProgramId;
            String mProgramName;
            Boolean mSetPreference;

            public SetPreferenceDeviceListener(String programId, String programName, Boolean setPreference) {
                this.mProgramId = programId;
                this.mProgramName = programName;
                this.mSetPreference = setPreference;
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                // Errors are only logged; the local favourite change already made is kept.
                Log.d("PREF_LOG", "Errore: " + spiceException.getMessage());
            }

            @Override
            public void onRequestNotFound() {
                SetPreferenceDeviceRequest mSetPreferenceDeviceRequest = new SetPreferenceDeviceRequest(mProgramId, mProgramName, mSetPreference);
                // The key is this SetPreferenceDeviceListener's own hash code, and a new listener
                // with the same values receives the result.
                mUncachedSpiceManager.execute(mSetPreferenceDeviceRequest, hashCode(), DurationInMillis.ALWAYS_EXPIRED, new SetPreferenceDeviceListener(mProgramId, mProgramName, mSetPreference));
            }

            /**
             * The response body is not read.
             */
            @Override
            public void onRequestSuccess(Response response) {
            }
        }
    }

    /**
     * A new listener per tap, keyed by the fragment's hash code under the FavAudio class, so the
     * podcast lookup runs apart from the replay lookup.
     */
    private void enqueGetFavAudioRequestForDialog(GarsatixPodcast garsatixPodcast) {
        mUncachedSpiceManager.addListenerIfPending(FavAudio.class, hashCode(), new GetFavAudioRequestListener(garsatixPodcast));
    }

    /**
     * Looks up whether a podcast is saved for later listening and shows the podcast options popup
     * with the matching add or remove item.
     */
    private class GetFavAudioRequestListener implements PendingRequestListener<FavAudio> {
        /**
         * Keeps the saved entry found by the lookup, for the remove case.
         */
        private FavAudio mFavAudio = null;
        private GarsatixPodcast garsatixPodcast;

        public GetFavAudioRequestListener(GarsatixPodcast garsatixPodcast) {
            this.garsatixPodcast = garsatixPodcast;
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {

        }

        @Override
        public void onRequestNotFound() {
            FavAudioRequest mFavAudioRequest = new FavAudioRequest(garsatixPodcast.id);
            // The request gets a new listener carrying the same podcast, and the popup is built by
            // that listener.
            mUncachedSpiceManager.execute(mFavAudioRequest, hashCode(), DurationInMillis.ALWAYS_EXPIRED, new GetFavAudioRequestListener(garsatixPodcast));
        }

        @Override
        public void onRequestSuccess(FavAudio favAudioResult) {
            // A non-null result means the podcast is already saved, so the remove variant is shown
            // and the entry is kept; null means it is not saved, so the add variant is shown.
            OptionType mOptionType = OptionType.SHARE_REMOVE_FROM_ASCOLTADOPO;
            if (favAudioResult != null) {
                mFavAudio = favAudioResult;
                mOptionType = OptionType.SHARE_REMOVE_FROM_ASCOLTADOPO;
            } else {
                mOptionType = OptionType.SHARE_ADD_TO_ASCOLTADOPO;
            }

            PopupMenu mPopupMenu = new PopupMenu(mContext, tappedItemView);
            mPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    OptionItemType mClickedItemType = OptionItemType.itemType(menuItem.getItemId());
                    // Images are optional: with no image map the image URL stays null and is
                    // passed to the share helpers as null.
                    HashMap images = null;
                    if (mProgramDetailResponse.images != null)
                        images = mProgramDetailResponse.images;
                    String imageUrl = null;
                    if (images != null)
                        imageUrl = Utilities.getProgrammaImageForDetail(images);
                    switch (mClickedItemType) {
                        case SHARE_FACEBOOK:
                            // The social shares receive the program title, image and date along
                            // with the podcast, and each is tracked as a podcast share under the
                            // podcast id.
                            ShareUtilities.sharePodcastOnFacebook(mContext, garsatixPodcast, mProgramDetailResponse.title, imageUrl, mProgramDate);
                            WebTrekkUtils.trackAction(mContext, WebTrekkUtils.getShare(mContext, ((ProgramDetailActivity)getActivity()).sectionSender
                                    , ((ProgramDetailActivity)getActivity()).subSectionSender, WebTrekkUtils.Audio.PODCAST.getValue(), garsatixPodcast.id));
                            break;
                        case FACEBOOK_MESSENGER:
                            ShareUtilities.sharePodcastOnFacebookMessenger(mContext, garsatixPodcast, mProgramDetailResponse.title, imageUrl, mProgramDate);
                            WebTrekkUtils.trackAction(mContext, WebTrekkUtils.getShare(mContext, ((ProgramDetailActivity)getActivity()).sectionSender
                                    , ((ProgramDetailActivity)getActivity()).subSectionSender, WebTrekkUtils.Audio.PODCAST.getValue(), garsatixPodcast.id));
                            break;
                        case SHARE_SMS:
                            ShareUtilities.sharePodcast(mContext, garsatixPodcast, mProgramDetailResponse.title, mProgramDate, mClickedItemType);
                            WebTrekkUtils.trackAction(mContext, WebTrekkUtils.getShare(mContext, ((ProgramDetailActivity)getActivity()).sectionSender
                                    , ((ProgramDetailActivity)getActivity()).subSectionSender, WebTrekkUtils.Audio.PODCAST.getValue(), garsatixPodcast.id));
                            break;
                        case COPY_LINK:
                            // The copied link is the program page, not the podcast.
                            ShareUtilities.copyLink(mContext, mProgramDetailResponse.programUrl);
                            break;
                        case EMAIL:
                        case WHATSAPP:
                            // Email and messaging shares go through the same helper as SMS but
                            // record no tracking action.
                            ShareUtilities.sharePodcast(mContext, garsatixPodcast, mProgramDetailResponse.title, mProgramDate, mClickedItemType);
                            break;
                        case ADD_TO_FAV_GENERIC:
                            // Saved with LayoutType.REAL_AUDIO_PODCAST and the full detail
                            // response, and tracked as a podcast favourite.
                            FavAudio favAudio = FavAudio.newInstance(
                                    garsatixPodcast.id,
                                    mProgramDetailResponse.title,
                                    garsatixPodcast.title,
                                    garsatixPodcast.file,
                                    garsatixPodcast.url,
                                    mProgramDate,
                                    mProgramDetailResponse,
                                    LayoutType.REAL_AUDIO_PODCAST);
                            GarsatixApplication.getInstance().getOrmHelper().addFavAudio(favAudio);
                            Toast.makeText(mContext, mContext.getString(R.string.lbl_saved_to_ascoltadopo), Toast.LENGTH_SHORT).show();
                            WebTrekkUtils.trackAction(mContext, WebTrekkUtils.getSaveFavourite(mContext, ((ProgramDetailActivity)getActivity()).sectionSender
                                    , ((ProgramDetailActivity)getActivity()).subSectionSender, WebTrekkUtils.Audio.PODCAST.getValue(), garsatixPodcast.id));
                            break;
                        case REM_FROM_FAV_GENERIC:
                            // Removes the entry kept from the lookup result.
                            GarsatixApplication.getInstance().getOrmHelper().removeFavAudio(mFavAudio);
                            Toast.makeText(mContext, mContext.getString(R.string.lbl_removed_from_ascoltadopo), Toast.LENGTH_SHORT).show();
                            break;
                    }
                    return false;
                }
            });
            // The option type decides whether the popup offers add or remove for this podcast.
            ShareUtilities.buildPopUpWithOptionType(mOptionType, mPopupMenu);
            mPopupMenu.show();
        }
    }

    /**
     * Modifies the provider's list in place. When the rectangle ad unit has an ads item, a list
     * longer than the configured position gets the rectangle ad at that index, if its serialized
     * form checks out, pushing later songs down one; the floor ad, if valid, is then added last.
     * Without that ads item the rectangle ad is appended at the end with no check.
     */
    @Override
    public void requestSuccess(List<EarOneSong> songs) {

        if (songs != null) {

            if (GarsatixApplication.getInstance().getRemoteConfig().getAdvertisingUnits().getRectangle().googleMobileAds!=null){

                // Both must hold: enough songs to reach the insertion position, and a rectangle ad
                // string that can be deserialized; otherwise no ad is added, and no floor ad
                // either.
                if (songs.size() > Environment.API_ADV_DETTAGLIO_PROGRAMMA_BR_POSITION && BaseAdvSpiceRequest.checkIfIsGoogleAdvSerialized(mProgramDetailResponse.htmlAdvBigrectangle)) {
                    GarsatixAdvObj bigRectangle = BaseAdvSpiceRequest.deserializeGoogleAdv(mProgramDetailResponse.htmlAdvBigrectangle);
                    songs.add(Environment.API_ADV_DETTAGLIO_PROGRAMMA_BR_POSITION, EarOneSong.newInstance(bigRectangle.htmlAdv, bigRectangle.layoutType));
                    if (BaseAdvSpiceRequest.checkIfIsGoogleAdvSerialized(mProgramDetailResponse.htmlAdvFloor)) {
                        GarsatixAdvObj floor = BaseAdvSpiceRequest.deserializeGoogleAdv(mProgramDetailResponse.htmlAdvFloor);
                        songs.add(EarOneSong.newInstance(floor.htmlAdv, floor.layoutType));
                    }
                }
            } else {
                // In this branch the rectangle ad is deserialized and appended without the
                // serialized-form check used above.
                GarsatixAdvObj bigRectangle = BaseAdvSpiceRequest.deserializeGoogleAdv(mProgramDetailResponse.htmlAdvBigrectangle);
                songs.add(EarOneSong.newInstance(bigRectangle.htmlAdv, bigRectangle.layoutType));
            }
        }
        // Stored even when null, so shownInPager or a later render sees the final result.
        mPlaylist = songs;
        // Renders now only if the page is already visible; otherwise shownInPager renders later.
        if (shownInPager){
            setPlayListItems();
        }
    }

    /**
     * Called when the page becomes visible; it renders at once if songs have already arrived and
     * rows were not built yet. If songs come later, requestSuccess renders them because the flag
     * is now set.
     */
    public void shownInPager() {
        shownInPager = true;
        if (!playlistLoaded && mPlaylist!=null){
            setPlayListItems();
        }
    }


    /**
     * On failure the playlist becomes null, so rendering hides the playlist section.
     */
    @Override
    public void requestFailed(){
        mPlaylist = null;
        if (shownInPager){
            setPlayListItems();
        }
    };


    /**
     * Builds the playlist rows once; later calls do nothing until onDestroy clears playlistLoaded.
     */
    private void setPlayListItems(){

        if (!playlistLoaded){
            // Set before the rows are built, so a null or empty playlist still counts as loaded
            // and is not retried.
            playlistLoaded = true;
            if (mPlaylist != null && mPlaylist.size() > 0) {
                // As with podcasts, clearing the container detaches the header found inside it, so
                // the header is added back first.
                mPlaylistContainer.removeAllViews();
                mPlaylistContainer.addView(mPlaylistHeader);
                mPlaylistContainer.setVisibility(View.VISIBLE);
                LayoutInflater inflater = LayoutInflater.from(mContext);

                // Each entry is rendered according to its layoutType; types with no case below add
                // no view.
                for (int i = 0; i < mPlaylist.size(); i++) {
                    final EarOneSong song = mPlaylist.get(i);
                    int layoutId;
                    View v;
                    switch (song.layoutType) {
                        // Both ad types use the masthead ad layout. The ad unit settings are
                        // chosen by layout type, and with no remote config an empty ad row is
                        // still added.
                        case GOOGLE_BIGRECTANGLE:
                        case GOOGLE_FLOOR:
                            layoutId = R.layout.entry_adv_google_masthead;
                            v = inflater.inflate(layoutId, null);
                            LinearLayout layout = (LinearLayout) v.findViewById(R.id.adv_container);
                            if (GarsatixApplication.getInstance().getRemoteConfig() != null) {

                                GoogleMobileAdsItem mGoogleMobileAdsItem=null;
                                switch (song.layoutType) {
                                    case GOOGLE_MASTHEAD:
                                        mGoogleMobileAdsItem = GarsatixApplication.getInstance().getRemoteConfig().getAdvertisingUnits().getMasthead().googleMobileAds;
                                        break;
                                    case GOOGLE_BIGRECTANGLE:
                                        mGoogleMobileAdsItem = GarsatixApplication.getInstance().getRemoteConfig().getAdvertisingUnits().getRectangle().googleMobileAds;
                                        break;
                                    case GOOGLE_FLOOR:
                                        mGoogleMobileAdsItem = GarsatixApplication.getInstance().getRemoteConfig().getAdvertisingUnits().getFloor().googleMobileAds;
                                        break;
                                }
                                // Fills the ad container with the chosen unit's settings and the
                                // entry itself.
                                AdvAdapter.populateAdView(mContext, null, layout, mGoogleMobileAdsItem, song);
                            }
                            mPlaylistContainer.addView(v);
                            break;


                        // A song row: upper-case title, artist, round cover, and taps for details
                        // and options.
                        case REAL_AUDIO:
                            layoutId = R.layout.item_song_recent;
                            v = inflater.inflate(layoutId, null);

                            View mLinearLayoutContainer = v.findViewById(R.id.container);

                            // Map
                            ((TextView) v.findViewById(R.id.song_title)).setText(song.title.toUpperCase());
                            ((TextView) v.findViewById(R.id.song_artist)).setText(song.artist);
                            // Map image
                            String imageurl = song.getSmallCoverUrl();
                            ImageView iv = (ImageView) v.findViewById(R.id.iv_song);

                            // Ranking fields in the shared song layout do not apply to a program
                            // playlist, so they are hidden.
                            v.findViewById(R.id.song_place).setVisibility(View.GONE);
                            v.findViewById(R.id.song_previous_position).setVisibility(View.GONE);

                            // The cover is resized to a square of songRecentDimension pixels and
                            // cut to a circle, with a placeholder shown until it loads.
                            GarsatixPicassoProvider.getPicasso(mContext)
                                    .load(imageurl)
                                    .placeholder(R.drawable.placeholder_rounded)
                                    .centerInside()
                                    .resize(mContext.getResources().getDimensionPixelSize(R.dimen.songRecentDimension), mContext.getResources().getDimensionPixelSize(R.dimen.songRecentDimension))
                                    .transform(new HdxImageCircleTransformation())
                                    .into(iv);

                            v.setBackgroundResource(R.drawable.garsatix_selector_masked);
                            v.setOnClickListener(new OnClickListener() {

                                @Override
                                public void onClick(View v) {

                                    // The detail screen gets the title, artist and cover, an empty
                                    // third field and two nulls, with the programs section passed
                                    // as the sender.
                                    SongDetail mSongDetail = SongDetail.newInstance(song.title, song.artist, "", song.getSmallCoverUrl(), null, null);
                                    Intent intentDetail = new Intent(mContext, SongDetailActivity.class);
                                    intentDetail.putExtra("key_song_detail", mSongDetail);
                                    intentDetail.putExtra("key_sender_section", WebTrekkUtils.Section.PROGRAMMI.getValue());
                                    mContext.startActivity(intentDetail);
                                }
                            });

                            // Song options need no lookup: the popup is built and shown directly
                            // on tap.
                            v.findViewById(R.id.iv_options).setOnClickListener(new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    tappedItemView = v;
                                    PopupMenu mPopupMenu = new PopupMenu(mContext, tappedItemView);
                                    mPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                        @Override
                                        public boolean onMenuItemClick(MenuItem menuItem) {
                                            OptionItemType mClickedItemType = OptionItemType.itemType(menuItem.getItemId());
                                            switch (mClickedItemType) {
                                                case SHARE_FACEBOOK:
                                                    ShareUtilities.shareEarOneSongOnFacebook(mContext, song);
                                                    WebTrekkUtils.trackAction(mContext, WebTrekkUtils.getShare(mContext, ((ProgramDetailActivity)getActivity()).sectionSender, ((ProgramDetailActivity)getActivity()).subSectionSender, WebTrekkUtils.Audio.BRANO.getValue(), song.title));
                                                    break;
                                                case FACEBOOK_MESSENGER:
                                                    ShareUtilities.shareEarOneSongOnFacebookMessenger(mContext, song);
                                                    WebTrekkUtils.trackAction(mContext, WebTrekkUtils.getShare(mContext, ((ProgramDetailActivity)getActivity()).sectionSender, ((ProgramDetailActivity)getActivity()).subSectionSender, WebTrekkUtils.Audio.BRANO.getValue(), song.title));
                                                    break;
                                                case SHARE_SMS:
                                                    ShareUtilities.shareEarOneSong(mContext, song, mClickedItemType);
                                                    WebTrekkUtils.trackAction(mContext, WebTrekkUtils.getShare(mContext, ((ProgramDetailActivity)getActivity()).sectionSender, ((ProgramDetailActivity)getActivity()).subSectionSender, WebTrekkUtils.Audio.BRANO.getValue(), song.title));
                                                    break;
                                                case EMAIL:
                                                case WHATSAPP:
                                                    ShareUtilities.shareEarOneSong(mContext, song, mClickedItemType);
                                                    break;
                                                case COPY_LINK:
                                                    // The copied link is the station link from
                                                    // resources, not a link to the song.
                                                    ShareUtilities.copyLink(mContext, mContext.getString(R.string.radio_link));
                                                    break;
                                                // Opens a store search for the artist and title and
                                                // tracks the purchase action.
                                                case BUY_SONG:
                                                    if (song != null) {
                                                        Utilities.buySongOnPlayStore(mContext, song.artist, song.title);
                                                        WebTrekkUtils.trackAction(mContext, WebTrekkUtils.getSongBuy(mContext, ((ProgramDetailActivity)getActivity()).sectionSender, ((ProgramDetailActivity)getActivity()).subSectionSender, song.title));
                                                    }
                                                    break;
                                            }
                                            return false;
                                        }
                                    });
                                    // SHARE_BUY chooses the share and buy items offered for songs.
                                    ShareUtilities.buildPopUpWithOptionType(OptionType.SHARE_BUY, mPopupMenu);
                                    mPopupMenu.show();
                                }
                            });
                            mPlaylistContainer.addView(v);
                            break;

                        // An HTML ad shown in a WebView whose height is scaled to the screen
                        // width.
                        case BIGRECTANGLE:
                            layoutId = R.layout.entry_adv_bigrectangle;
                            v = inflater.inflate(layoutId, null);

                            WebView browser = (WebView) v.findViewById(R.id.web_view);
                            LinearLayout parent = (LinearLayout) browser.getParent();

                            int screenWidth = HdxUiUtility.getScreenWidth(mContext);
                            int advWidth = mContext.getResources().getDimensionPixelSize(R.dimen.adv_width);
                            // Scales the ad's design height by screen width over design width:
                            // with a 1080 px screen and a 300 px design width the scale is 3.6, so
                            // a 250 px design height becomes 900 px.
                            double scale = screenWidth / (double) advWidth;
                            int calHeight = (int) (mContext.getResources().getDimensionPixelSize(R.dimen.adv_bigrectangle_height) * scale);
                            ViewGroup.LayoutParams layoutParams = parent.getLayoutParams();
                            layoutParams.height = calHeight;

                            // Needed because the link rewriting below runs as a javascript: URL.
                            browser.getSettings().setJavaScriptEnabled(true);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                // setLayerType exists only from API 11, hence the version check.
                                browser.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                            }
                            browser.setWebViewClient(new WebViewClient() {

                                // Per-page flag, set by onReceivedError, so that onPageFinished
                                // does not show a failed ad.
                                Boolean loadingError = false;

                                @Override
                                public void onPageFinished(final WebView view, String url) {
                                    super.onPageFinished(view, url);
                                    // The ad's parent is made visible only after a load with no
                                    // error, and only then is the link script injected.
                                    if (!loadingError) {
                                        ((View) view.getParent()).setVisibility(View.VISIBLE);
                                        // Marks links with an external target so they open outside the app
                                        String postprocessLinks = "javascript:" +
                                                "(function Ovolab_PostprocessLinks()"
                                                + "\n" + "{"
                                                + "\n" + "\tvar\t\tpostprocessedLinkCount = 0;"
                                                + "\n" + "\tvar\t\tallLinks = document.getElementsByTagName('a');"
                                                + "\n"
                                                + "\n" + "\tif(allLinks)"
                                                + "\n" + "\t{"
                                                + "\n" + "\t\tvar linkCount = allLinks.length;"
                                                + "\n" + "\t\tvar linkIndex;"
                                                + "\n"
                                                + "\n" + "\t\tfor(linkIndex = 0; linkIndex < linkCount; ++linkIndex)"
                                                + "\n" + "\t\t{"
                                                + "\n" + "\t\t\tvar\tlink = allLinks[linkIndex];"
                                                + "\n" + "\t\t\tvar href = link.getAttribute('href');"
                                                + "\n" + "\t\t\tvar target = link.getAttribute('target');"
                                                + "\n"
                                                + "\n" + "\t\t\tif(href && target && (target != '_self'))"
                                                + "\n" + "\t\t\t{"
                                                + "\n" + "\t\t\t\tlink.setAttribute('href', href + '#ovolab_external_link');"
                                                + "\n" + "\t\t\t\tlink.removeAttribute('target');"
                                                + "\n" + "\t\t\t\t++postprocessedLinkCount;"
                                                + "\n" + "\t\t\t}"
                                                + "\n" + "\t\t}"
                                                + "\n" + "\t}"
                                                + "\n"
                                                + "\n" + "\treturn postprocessedLinkCount;"
                                                + "\n" + "})()";
                                        // The script appends a marker to every link that has an
                                        // href and a target other than _self, removes its target,
                                        // and returns the number of links changed.
                                        view.loadUrl(postprocessLinks);
                                    }
                                }

                                @Override
                                public void onReceivedError(WebView view, int errorCode,
                                                            String description, String failingUrl) {
                                    // Any load error hides the ad and stops onPageFinished from
                                    // showing it.
                                    loadingError = true;
                                    ((View) view.getParent()).setVisibility(View.GONE);
                                }

                                @Override
                                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                    // Links carrying the marker open in an outside viewer through
                                    // ACTION_VIEW; every other link opens in WebViewDetailActivity
                                    // with its URL passed as "webview_url".
                                    if (url.contains("#ovolab_external_link")) {
                                        view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                                    } else {
                                        Intent intent = new Intent(view.getContext(), WebViewDetailActivity.class);
                                        Bundle mBundle = new Bundle();
                                        mBundle.putString("webview_url", url);
                                        intent.putExtras(mBundle);
                                        view.getContext().startActivity(intent);
                                    }
                                    // Returning true stops the ad's WebView from loading the link
                                    // itself.
                                    return true;
                                }
                            });
                            // Loaded as HTML data with no base URL; an empty ad string hides the
                            // ad's parent instead.
                            if (!TextUtils.isEmpty(song.htmlAdv))
                                browser.loadDataWithBaseURL(null, song.htmlAdv, "text/html", "UTF-8", null);
                            else
                                parent.setVisibility(View.GONE);

                            mPlaylistContainer.addView(v);
                            break;
                        // Other layout types are skipped and add no row.
                        default:
                            break;
                    }
                }
            } else {
                // A null or empty playlist leaves the section hidden.
                mPlaylistContainer.setVisibility(View.GONE);
            }
            // Runs after every first render, whether or not any rows were built.
            PlayerController.getInfo(mContext);
        }

    }


}
