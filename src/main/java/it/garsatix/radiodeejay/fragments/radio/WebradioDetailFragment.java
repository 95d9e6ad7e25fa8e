/*
 * Shows a webradio's detail list, where the adapter renders the station, its on-air song details
 * and an ad rectangle, and a play button drives the shared player. A Handler-posted runnable polls
 * the station metadata. It first attaches to a pending request with id hashCode() + 2, and only
 * when none is pending does the listener start a fresh uncached request. Every success or failure
 * clears isLoadingRadio and re-enqueues, so polling keeps going while the fragment is resumed.
 * Otto events from the player and the option menus update the play state, the current station and
 * the share popup, and the station and last details survive recreation through the saved-instance
 * bundle.
 */
package it.garsatix.radiodeejay.fragments.radio;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.PendingRequestListener;
import com.squareup.otto.Subscribe;

import it.garsatix.radiodeejay.GarsatixApplication;
import it.garsatix.radiodeejay.R;
import it.garsatix.radiodeejay.activities.SongDetailActivity;
import it.garsatix.radiodeejay.adapters.OptionsAdapter;
import it.garsatix.radiodeejay.adapters.WebradioAdapter;
import it.garsatix.radiodeejay.bus.events.OptionEarOneSongEvent;
import it.garsatix.radiodeejay.fragments.BaseInterstitialFragment;
import it.garsatix.radiodeejay.krux.KruxUtils;
import it.garsatix.radiodeejay.models.adv.LayoutType;
import it.garsatix.radiodeejay.models.garsatix.GarsatixAdvObj;
import it.garsatix.radiodeejay.models.garsatix.GarsatixWebradio;
import it.garsatix.radiodeejay.models.garsatix.SongDetail;
import it.garsatix.radiodeejay.models.garsatix.responses.GarsatixWebradioDetailResponse;
import it.garsatix.radiodeejay.models.dialog.OptionItemType;
import it.garsatix.radiodeejay.models.earone.EarOneSong;
import it.garsatix.radiodeejay.models.player.PlayInfo;
import it.garsatix.radiodeejay.models.player.PlayerWebTrekk;
import it.garsatix.radiodeejay.models.remoteConfig.RemoteConfigItem;
import it.garsatix.radiodeejay.player.MediaPlayerState;
import it.garsatix.radiodeejay.player.PlayerController;
import it.garsatix.radiodeejay.spice.requests.BaseAdvSpiceRequest;
import it.garsatix.radiodeejay.spice.requests.WebradioDetailRequest;
import it.garsatix.radiodeejay.utils.ShareUtilities;
import it.garsatix.radiodeejay.utils.Utilities;
import it.garsatix.radiodeejay.webtrekk.WebTrekkUtils;

import java.util.Map;

public class WebradioDetailFragment extends BaseInterstitialFragment
                               implements AdapterView.OnItemClickListener, WebradioAdapter.PlayButtonListener, WebradioAdapter.ClickOnSong{

    /**
     * Saved-instance keys for the current station and the last detail response, read back in
     * reloadSavedObjects and onCreateView.
     */
    public final static String    WEBRADIO_DATA_KEY     = "webradio_data_key";
    public final static String    WEBRADIO_DETAIL_KEY   = "webradio_detail_key";

    /**
     * Arguments key set by newInstance and setWebradio, read in onCreateView when no saved state
     * supplies the station.
     */
    public final static String    WEBRADIO_KEY          = "webradio_key";

    /**
     * Delay between polls once a detail response has arrived.
     */
    private static int          TEN_SECONDS = 10 * 1000;
    private static int          ONE_MINUTE_THIRTY_SECONDS = 60 * 1000 * 1 + 30 * 1000;

    /**
     * Mirrors whether the player is playing a webradio. The play button toggles it, and PlayInfo
     * events overwrite it, so both paths feed setIsPlaying.
     */
    private Boolean                         mIsPlayPressed = false;
    private WebradioAdapter                 mAdapter;

    /**
     * Holds either raw ad HTML or a serialized Google ad descriptor, and showAdv tells the two
     * apart.
     */
    private String                    advBigRectangleHtml;
    private String                    advFloorHtml;

    private Handler                         mWebradioHandler;
    private Runnable                        mWebradioRunnable;

    /**
     * Delay for the next posted poll. It starts at 20 s, forceWebradioReload sets it to 0, and
     * each success sets it to TEN_SECONDS.
     */
    private long                            mWebradioWaitDelay = 20 * 1000;
    /**
     * Guard that keeps enqueWebradioRequest from posting a second runnable. It stays true from the
     * post until a listener callback or forceWebradioReload clears it.
     */
    private Boolean                            isLoadingRadio = false;

    private GarsatixWebradio mGarsatixWebradio;
    private GarsatixWebradioDetailResponse mGarsatixWebradioDetails;

    /**
     * Clearing the guard and removing the queued runnable lets the following enqueue post
     * immediately. Without the reset, the call would be ignored while the guard is true, and
     * without removeCallbacks a second runnable could be queued beside the old one.
     */
    private void forceWebradioReload () {

        mWebradioWaitDelay = 0;
        isLoadingRadio = false;
        mWebradioHandler.removeCallbacks(mWebradioRunnable);
        enqueWebradioRequest();
    }

    /**
     * The station is kept in the field for this instance and in the arguments so a recreated
     * fragment can read it back.
     */
    public static WebradioDetailFragment newInstance (GarsatixWebradio garsatixWebradio) {

        Bundle args = new Bundle();
        args.putSerializable(WEBRADIO_KEY, garsatixWebradio);

        WebradioDetailFragment f = new WebradioDetailFragment();
        f.mGarsatixWebradio = garsatixWebradio;
        f.setArguments(args);

        return f;
    }

    /**
     * Each key overwrites its field only when present, so a missing entry leaves the current value
     * as it is.
     */
    private void reloadSavedObjects (Bundle savedInstanceState) {

        if (savedInstanceState != null) {

            if (savedInstanceState.getSerializable(WEBRADIO_DATA_KEY) != null)
                mGarsatixWebradio = (GarsatixWebradio) savedInstanceState.getSerializable(WEBRADIO_DATA_KEY);

            if (savedInstanceState.getSerializable(WEBRADIO_DETAIL_KEY) != null)
                mGarsatixWebradioDetails = (GarsatixWebradioDetailResponse) savedInstanceState.getSerializable(WEBRADIO_DETAIL_KEY);
        }
    }

    /**
     * Only the HLS URL is handed to the player, and the station object rides along as data so
     * PlayInfo events can return it. The tracking id is the lowercased title after
     * replaceDotSpaceWithMenus. This requires mGarsatixWebradio to be non-null.
     */
    private void startPLayService () {

        PlayInfo mInfo = new PlayInfo();
        mInfo.type = PlayInfo.PlayInfoType.WEBRADIO;
        mInfo.section = "sezione=webradio";
        mInfo.urls = new String[] { mGarsatixWebradio.streamingUrlHls };
        mInfo.data = mGarsatixWebradio;

        PlayerWebTrekk playerWebTrekk = new PlayerWebTrekk();
        playerWebTrekk.section = WebTrekkUtils.Section.RADIO.getValue();
        playerWebTrekk.subSection = WebTrekkUtils.SubSection.WEBRADIO_DETAIL.getValue();
        playerWebTrekk.audio = WebTrekkUtils.Audio.RADIO.getValue();
        playerWebTrekk.id = WebTrekkUtils.replaceDotSpaceWithMenus(mGarsatixWebradio.title).toLowerCase();

        mInfo.playerWebTrekk = playerWebTrekk;

        PlayerController.playNewStream(mContext, mInfo);
    }

    /**
     * Shows the loader over the list rather than emptying the adapter, so stale data stays
     * underneath.
     */
    public void clearOnAirSongLayout () {
        showLoading();
    }

    /**
     * Only rows with layout REAL_AUDIO open the song detail screen, and ad rows or other layouts
     * do nothing. The cover is the small one and the remaining SongDetail fields are empty or
     * null.
     */
    @Override
    public void  clickOnSong(EarOneSong earOneSong) {
        if (earOneSong != null && earOneSong.layoutType.equals(LayoutType.REAL_AUDIO)) {

            SongDetail songDetail = SongDetail.newInstance(earOneSong.title,
                earOneSong.artist, "", earOneSong.getSmallCoverUrl(),
                null, null);

            Intent songInfoIntent = new Intent(mContext, SongDetailActivity.class);
            songInfoIntent.putExtra("key_song_detail", songDetail);
            songInfoIntent.putExtra("key_sender_section", WebTrekkUtils.Section.PROGRAMMI.getValue());
            mContext.startActivity(songInfoIntent);
        }
    }

    /**
     * While the guard is set, calls are dropped, so at most one poll is posted or in flight at a
     * time.
     */
    public void enqueWebradioRequest  () {

        if (!isLoadingRadio) {
            mWebradioHandler.postDelayed(mWebradioRunnable, mWebradioWaitDelay);
            isLoadingRadio = true;
        }
    }

    /**
     * If remote config has a Google rectangle unit, a Google ad descriptor is serialized
     * synchronously and shown on the next showAdv. Otherwise the HTML is fetched on a background
     * thread, any exception yields "", and showAdv then skips the empty string.
     */
    public void loadAdv () {

        Boolean isAdvLoaded = false;

        RemoteConfigItem remoteConfig = GarsatixApplication.getInstance().getRemoteConfig();

        if (remoteConfig != null && remoteConfig.getAdvertisingUnits() != null && remoteConfig.getAdvertisingUnits().getRectangle().googleMobileAds != null) {

            advBigRectangleHtml = BaseAdvSpiceRequest.serializeGoogleAdv(LayoutType.GOOGLE_BIGRECTANGLE, "sezione=webradio");
            isAdvLoaded = true;

        }

        if (!isAdvLoaded) {
            new AsyncTask<Void, Void, String>() {

                @Override
                protected String doInBackground(Void... voids) {

                    try {
                        return BaseAdvSpiceRequest.getAdvHtml("sezione=webradio", BaseAdvSpiceRequest.AdvType.bigRectangle);
                    }
                    catch (Exception ignored) {
                    }

                    return "";
                }

                @Override
                protected void onPostExecute(String s) {

                    advBigRectangleHtml = s;
                    showAdv();
                }
            }.execute();
        }
    }

    /**
     * Only asks the player for its state, and the answer arrives later as a PlayInfo event handled
     * by onInfo.
     */
    @Override
    protected void loadContentFragment () {

        PlayerController.getInfo(mContext);
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without a parent, and the returned view is attached by the fragment framework.
        final View mRootView = inflater.inflate(R.layout.fragment_musica_recenti, null);
        initLoader(mRootView);

        // Request the current player info
        PlayerController.getInfo(mContext);
        // Restores the saved state first. If the station is still null, the next step falls back
        // to the saved bundle or, on a fresh start, to the arguments.
        reloadSavedObjects(savedInstanceState);

        if (mGarsatixWebradio == null)
            mGarsatixWebradio = (savedInstanceState != null) ?
               (GarsatixWebradio) savedInstanceState.getSerializable(WEBRADIO_DATA_KEY) :
               (GarsatixWebradio) getArguments().getSerializable(WEBRADIO_KEY);

        // The adapter reports play-button and song taps back through the listeners set below, and
        // row taps come through onItemClick.
        final ListView recentSongList = (ListView) mRootView.findViewById(R.id.recent_song_list);
        mAdapter = new WebradioAdapter(mContext);
        mAdapter.setPlayListener(this);
        mAdapter.setClickOnSongListener(this);

        recentSongList.setAdapter(mAdapter);
        recentSongList.setOnItemClickListener(this);

        // Periodic webradio detail requests
        if (mWebradioHandler == null)
            mWebradioHandler = new Handler();

        // Created once and reused across view recreations. Each run only attaches a listener to a
        // pending request with id hashCode() + 2, and onRequestNotFound starts the real request
        // under that same id.
        if (mWebradioRunnable == null) {

            mWebradioRunnable = new Runnable() {

                @Override
                public void run() {

                    if (mGarsatixWebradio != null) {
                        mUncachedSpiceManager.addListenerIfPending(GarsatixWebradioDetailResponse.class,
                                WebradioDetailFragment.this.hashCode() + 2, new WebradioDetailsRequestListener());
                    }
                }
            };
        }

        // Without a station no poll is started here, and polling begins once a GarsatixWebradio or
        // PlayInfo event supplies one.
        if (mGarsatixWebradio != null)
            forceWebradioReload();

        showLoading();
        loadAdv();

        // Restored details are shown at once, before the first poll answers.
        mAdapter.setWebradioData(mGarsatixWebradio, mGarsatixWebradioDetails);
        return mRootView;
    }

    /**
     * Every branch returns false. Tracking is sent for SMS, Facebook, Messenger and buy, but not
     * for WhatsApp or email. COPY_LINK copies the radio link string rather than anything from the
     * song.
     */
    @Subscribe
    public void onInfo (final OptionEarOneSongEvent optionEarOneSongEvent) {

        PopupMenu popup = new PopupMenu(mContext, optionEarOneSongEvent.view);

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {

                OptionItemType selectedItem = OptionItemType.itemType(item.getItemId());
                EarOneSong song = optionEarOneSongEvent.earOneSong;

                switch (selectedItem) {
                    case SHARE_SMS:
                        ShareUtilities.shareEarOneSong(mContext, song, selectedItem);
                        WebTrekkUtils.trackAction(mContext,
                            WebTrekkUtils.getShare(mContext,
                                WebTrekkUtils.Section.RADIO.getValue(), WebTrekkUtils.SubSection.WEBRADIO_DETAIL.getValue(),
                                WebTrekkUtils.Type.BRANO.getValue(), song.title));
                        return false;

                    case WHATSAPP:
                    case EMAIL:
                        ShareUtilities.shareEarOneSong(mContext, song, selectedItem);
                        return false;

                    case SHARE_FACEBOOK:
                        ShareUtilities.shareEarOneSongOnFacebook(mContext, song);
                        WebTrekkUtils.trackAction(mContext,
                            WebTrekkUtils.getShare(mContext,
                                WebTrekkUtils.Section.RADIO.getValue(), WebTrekkUtils.SubSection.WEBRADIO_DETAIL.getValue(),
                                WebTrekkUtils.Type.BRANO.getValue(), song.title));
                        return false;

                    case FACEBOOK_MESSENGER:
                        ShareUtilities.shareEarOneSongOnFacebookMessenger(mContext, song);
                        WebTrekkUtils.trackAction(mContext,
                            WebTrekkUtils.getShare(mContext,
                                WebTrekkUtils.Section.RADIO.getValue(), WebTrekkUtils.SubSection.WEBRADIO_DETAIL.getValue(),
                                WebTrekkUtils.Type.BRANO.getValue(), song.title));
                        return false;

                    case COPY_LINK:
                        ShareUtilities.copyLink(mContext, mContext.getString(R.string.radio_link));
                        return false;

                    case BUY_SONG:
                        if (song != null) {
                            Utilities.buySongOnPlayStore(mContext, song.artist, song.title);
                            WebTrekkUtils.trackAction(mContext,
                                WebTrekkUtils.getSongBuy(mContext,
                                WebTrekkUtils.Section.RADIO.getValue(),
                                WebTrekkUtils.SubSection.WEBRADIO_DETAIL.getValue(), song.title));
                        }

                        return false;
                }

                return false;
            }
        });

        ShareUtilities.buildPopUpWithOptionType(OptionsAdapter.OptionType.SHARE_BUY, popup);
        popup.show();
    }

    /**
     * Selecting a station replaces the current one, starts its stream and forces an immediate
     * detail poll.
     */
    @Subscribe
    public void onInfo (final GarsatixWebradio webradio) {
        if (webradio != null) {
            mGarsatixWebradio = webradio;
            showAdv();
            startPLayService();
            forceWebradioReload();
        }
    }

    /**
     * The flag is true only for a PLAY state on a WEBRADIO stream. For example, a PLAY event for
     * another stream type sets it false, so the adapter shows the play state. When no station is
     * known yet, the playing station is taken from info.data and polling starts.
     */
    @Subscribe
    public void onInfo (final PlayInfo info) {

        if (info.mediaPlayerState.equals(MediaPlayerState.PLAY) && info.type.equals(PlayInfo.PlayInfoType.WEBRADIO)) {

            mIsPlayPressed = true;

            if (mGarsatixWebradio == null) {
                mGarsatixWebradio = (GarsatixWebradio) info.data;
                if (mGarsatixWebradio != null)
                    forceWebradioReload();
            }
        }
        else
            mIsPlayPressed = false;

        if (mAdapter != null)
            mAdapter.setIsPlaying(mIsPlayPressed);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

        // Other row types, such as ads, are ignored.
        if (mAdapter.getItem(position) instanceof EarOneSong)
            clickOnSong((EarOneSong) mAdapter.getItem(position));
    }

    /**
     * Removes the queued poll but leaves isLoadingRadio set. The forceWebradioReload in onResume
     * clears it again, otherwise polling would stay blocked.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mWebradioHandler != null)
            mWebradioHandler.removeCallbacks(mWebradioRunnable);
    }

    /**
     * Toggles between pausing the player and starting this station. The flag becomes true even
     * when there is no station to start.
     */
    @Override
    public void onPlayButtonClick (boolean isCurrent) {

        if (mIsPlayPressed) {

            PlayerController.pause(mContext);
            mIsPlayPressed = false;
        }
        else {

            mIsPlayPressed = true;
            if (mGarsatixWebradio != null)
                startPLayService();
        }

        mAdapter.setIsPlaying(mIsPlayPressed);
    }

    @Override
    public void onResume() {
        super.onResume();

        forceWebradioReload();
    }

    /**
     * Stores the station and the last details so reloadSavedObjects can restore them after
     * recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable(WEBRADIO_DATA_KEY, mGarsatixWebradio);
        outState.putSerializable(WEBRADIO_DETAIL_KEY, mGarsatixWebradioDetails);

        super.onSaveInstanceState(outState);
    }

    /**
     * Refreshes the play state each time the fragment becomes visible.
     */
    @Override
    public void onStart() {
        super.onStart();

        PlayerController.getInfo(mContext);
    }

    /**
     * Updates only the arguments bundle, not mGarsatixWebradio, so the new station takes effect only
     * when the fields are reread from the arguments, for example after recreation.
     */
    public void setWebradio (GarsatixWebradio webradio) {

        if (webradio != null) {
            getArguments().putSerializable(WEBRADIO_KEY, webradio);
        }
    }

    /**
     * Nothing happens until both the ad string and the adapter exist. A serialized Google ad is
     * decoded into its HTML and layout type, and raw HTML is wrapped as a BIGRECTANGLE row.
     */
    public void showAdv () {
        if (!TextUtils.isEmpty(advBigRectangleHtml) && mAdapter != null) {

            if (!BaseAdvSpiceRequest.checkIfIsGoogleAdvSerialized(advBigRectangleHtml))
                mAdapter.setAdvRectangle(EarOneSong.newInstance(advBigRectangleHtml, LayoutType.BIGRECTANGLE));
            else {
                GarsatixAdvObj googleAdv = BaseAdvSpiceRequest.deserializeGoogleAdv(advBigRectangleHtml);
                mAdapter.setAdvRectangle(EarOneSong.newInstance(googleAdv.htmlAdv, googleAdv.layoutType));
            }
        }
    }

    /**
     * With no context yet, the event is not sent and trackOpened is set instead. When opened from
     * a push, an extra parameter is added to the tracked action.
     */
    @Override
    public void trackFragmentOpened () {

        if (mContext != null) {
            Map params = null;

            if (fromPush)
                params = WebTrekkUtils.addFromPushParameter();

            WebTrekkUtils.trackAction(mContext,
                WebTrekkUtils.getAperturaSottoSezione(mContext,
                WebTrekkUtils.Section.RADIO.getValue(), WebTrekkUtils.SubSection.WEBRADIO_DETAIL.getValue()), params);

            KruxUtils.trackSectionOpenTask(mContext, "dettaglio_radio","dettaglio_diretta");
        }
        else
            trackOpened = true;
    }

    /**
     * Each callback ends by clearing the guard and re-enqueuing, which keeps the poll loop
     * running.
     */
    public class WebradioDetailsRequestListener implements PendingRequestListener<GarsatixWebradioDetailResponse> {

        /**
         * Retries with the current delay. That delay stays 0 after forceWebradioReload until the
         * first success, so failures before then retry with no wait.
         */
        @Override
        public void onRequestFailure(SpiceException spiceException) {

            isLoadingRadio = false;
            enqueWebradioRequest();
            hideLoading();
        }

        /**
         * The loader is shown only when no details have been received yet, so later polls refresh
         * silently. Requires mGarsatixWebradio to be non-null, which the runnable checks before
         * calling addListenerIfPending.
         */
        @Override
        public void onRequestNotFound() {

            if (mGarsatixWebradioDetails == null)
                showLoading();

            WebradioDetailRequest webradioRequest = new WebradioDetailRequest(mGarsatixWebradio.metadataUrl);
            // ALWAYS_EXPIRED makes every poll fetch fresh data, and the new listener receives this
            // request's outcome.
            mUncachedSpiceManager.execute(webradioRequest, WebradioDetailFragment.this.hashCode() + 2, DurationInMillis.ALWAYS_EXPIRED, new WebradioDetailsRequestListener());
        }

        @Override
        public void onRequestSuccess(GarsatixWebradioDetailResponse response) {
            try {

                if (response != null) {

                    // The stored response is replaced only when its rev differs, so an unchanged
                    // rev keeps the existing object.
                    if (mGarsatixWebradioDetails == null || !mGarsatixWebradioDetails.rev.equals(response.rev))
                        mGarsatixWebradioDetails = response;

                    showAdv();
                    mAdapter.setWebradioData(mGarsatixWebradio, mGarsatixWebradioDetails);
                }
                else
                    clearOnAirSongLayout();
            }
            catch (Exception ignored) {
                // A null response or any exception during the update shows the loader instead of
                // changing the list.
                clearOnAirSongLayout();
            }

            hideLoading();
            // After the first success the loop settles into ten-second polls. For example, a force
            // gives a 0 ms first poll, then success sets 10000 ms for the next post.
            mWebradioWaitDelay = TEN_SECONDS;
            isLoadingRadio = false;
            enqueWebradioRequest();
        }
    }
}
