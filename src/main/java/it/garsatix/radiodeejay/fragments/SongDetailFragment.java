package it.garsatix.radiodeejay.fragments;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.PendingRequestListener;
import com.squareup.otto.Subscribe;

import it.garsatix.radiodeejay.Environment;
import it.garsatix.radiodeejay.GarsatixApplication;
import it.garsatix.radiodeejay.R;
import it.garsatix.radiodeejay.activities.SongDetailActivity;
import it.garsatix.radiodeejay.activities.WebViewDetailActivity;
import it.garsatix.radiodeejay.adapters.OptionsAdapter;
import it.garsatix.radiodeejay.fragments.adv.DetailAdvBigrectangleWebFragment;
import it.garsatix.radiodeejay.fragments.adv.DetailAdvGoogleFragment;
import it.garsatix.radiodeejay.fragments.adv.DetailAdvMastHeadWebFragment;
import it.garsatix.radiodeejay.models.garsatix.SingRingSong;
import it.garsatix.radiodeejay.models.garsatix.SongDetail;
import it.garsatix.radiodeejay.models.dialog.OptionItemType;
import it.garsatix.radiodeejay.models.itunes.ItunesStreamingUrlResponse;
import it.garsatix.radiodeejay.models.player.PlayInfo;
import it.garsatix.radiodeejay.models.player.PlayInfo.PlayInfoType;
import it.garsatix.radiodeejay.models.player.PlayerWebTrekk;
import it.garsatix.radiodeejay.picasso.GarsatixPicassoProvider;
import it.garsatix.radiodeejay.player.MediaPlayerState;
import it.garsatix.radiodeejay.player.PlayerController;
import it.garsatix.radiodeejay.spice.requests.BaseAdvSpiceRequest;
import it.garsatix.radiodeejay.spice.requests.ItunesStreamingUrlRequest;
import it.garsatix.radiodeejay.spice.requests.SongDetailRequest;
import it.garsatix.radiodeejay.utils.ShareUtilities;
import it.garsatix.radiodeejay.utils.Utilities;
import it.garsatix.radiodeejay.webtrekk.WebTrekkUtils;
import it.garsatix.radiodeejay.webtrekk.WebTrekkUtils.Audio;
import it.synesthesia.handroix.uiUtils.HdxImageCircleTransformation;

/**
 * The shared mutable state is mSongDetail: the listeners write mediaUrl and singRingSong into it,
 * and the same object is handed to the player. The state also includes playerFocus, which decides
 * whether a tap starts a new stream or toggles the current one.
 */
public class SongDetailFragment extends BaseFragment {

    /**
     * Bundle key under which newInstance stores the serialized SongDetail and onCreate reads it
     * back.
     */
    public static final String KEY_SONG_DETAIL = "key_song_detail";

    /**
     * Stays null if the fragment was created without arguments. Otherwise it is mutated in place:
     * mediaUrl is set by a successful streaming-URL lookup and singRingSong when lyrics arrive.
     */
    private SongDetail mSongDetail;

    private TextView mSongTitle;
    private TextView mSongArtist;
    private TextView mSongLyric;
    private ImageView mIvSong;
    private ImageView mPlayBtn;
    private ImageView mIvOptions;
    private WebView mSingRingWebView;
    private LinearLayout mAdvMastheadContainer;
    private LinearLayout mAdvBigRectangleContainer;

    /**
     * True only while the last MUSIC PlayInfo carried a SongDetail whose mediaUrl equals this
     * song's and whose state was not STOP. While true, a tap toggles the running stream instead of
     * starting a new one.
     */
    private boolean playerFocus;
    /**
     * Last PlayInfo delivered to onInfo; only read inside onInfo.
     */
    private PlayInfo mPlayInfo;

    /**
     * Response of the lyrics request, stored whenever it is non-null. It is passed to the Facebook
     * and lyrics share calls only in the with-lyrics menu.
     */
    private SingRingSong mSingRingSong;

    /**
     * Attaches a listener only if a streaming-URL request with key hashCode()+1 is already
     * pending. If none is, the listener's onRequestNotFound starts one. The +1 keeps the key apart
     * from the lyrics request's key, e.g. hashCode 1000 gives key 1000 for lyrics and 1001 for the
     * streaming URL.
     */
    private void enqueItunesStreamingUrlRequest() {
        mUncachedSpiceManager.addListenerIfPending(ItunesStreamingUrlResponse.class, (hashCode()+1), new ItunesStreamingUrlListener());
    }

    /**
     * The loader shown here is hidden only by SongDetailListener, on failure or success. The
     * lookup uses the same pending-or-start pattern, keyed by hashCode().
     */
    private void enqueSongDetailRequest() {
        showLoading();

        mUncachedSpiceManager.addListenerIfPending(SingRingSong.class, hashCode(), new SongDetailListener());
    }

    /**
     * Factory that carries the SongDetail in the arguments Bundle so onCreate can restore it into
     * mSongDetail.
     */
    public static SongDetailFragment newInstance(SongDetail songDetail) {
        SongDetailFragment fragment = new SongDetailFragment();
        Bundle arguments = new Bundle();
        arguments.putSerializable(KEY_SONG_DETAIL, songDetail);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Drives the streaming-URL lookup that togglePlayMusic triggers when the song has no mediaUrl.
     * Each new request gets a fresh instance of this listener.
     */
    private class ItunesStreamingUrlListener implements PendingRequestListener<ItunesStreamingUrlResponse> {

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            // A failed lookup only shows a short toast. mediaUrl stays empty, so the next tap
            // tries the lookup again.
            Toast.makeText(mContext, "Brano non disponibile", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onRequestNotFound() {
            // The lookup is built from the song's iTunes id, title and artist.
            ItunesStreamingUrlRequest request = new ItunesStreamingUrlRequest(mSongDetail.iTunesId, mSongDetail.title, mSongDetail.artist);
            // Uses the same key as enqueItunesStreamingUrlRequest so a later addListenerIfPending
            // can find this request. Its cache duration is always-expired.
            mUncachedSpiceManager.execute(request, (SongDetailFragment.this.hashCode()+1), DurationInMillis.ALWAYS_EXPIRED, new ItunesStreamingUrlListener());
        }

        @Override
        public void onRequestSuccess(ItunesStreamingUrlResponse response) {
            // An empty streaming URL is handled like a failure, with the same toast.
            if(!TextUtils.isEmpty(response.streamingUrl)){
            // Storing the URL on the shared SongDetail makes the call below pass the empty-URL
            // check in togglePlayMusic. Playback then starts without another lookup, and later
            // onInfo events can match the stream by this URL.
            mSongDetail.mediaUrl = response.streamingUrl;

            togglePlayMusic();
            }
            else
                Toast.makeText(mContext, "Brano non disponibile", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Handles the lyrics lookup started in onCreateView and fills every part of the screen except
     * the play button.
     */
    private class SongDetailListener implements PendingRequestListener<SingRingSong>{

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            // On failure only the loader goes away. Title, artist, cover and lyrics stay as
            // inflated, because only success fills them.
            hideLoading();
        }

        @Override
        public void onRequestNotFound() {
            // The request receives the whole SongDetail. Key hashCode() matches the one
            // enqueSongDetailRequest looks for.
            SongDetailRequest request = new SongDetailRequest(mSongDetail);
            mUncachedSpiceManager.execute(request, SongDetailFragment.this.hashCode(), DurationInMillis.ALWAYS_EXPIRED, new SongDetailListener());
        }

        @Override
        public void onRequestSuccess(final SingRingSong response) {
            hideLoading();
            // Title and artist come from the SongDetail passed in the arguments, not from the
            // response, so they show even when the response is null.
            mSongTitle.setText(mSongDetail.title);
            mSongArtist.setText(mSongDetail.artist);
            // Picasso shows the rounded placeholder until the cover loads, then crops the cover to
            // a circle.
            GarsatixPicassoProvider.getPicasso(mContext).load(mSongDetail.getCoverUrl()).placeholder(R.drawable.placeholder_rounded).transform(new HdxImageCircleTransformation()).into(mIvSong);
            // Chooses between the two options menus built at the end of this method.
            Boolean hasLyrics = false;
            if (response != null) {
                mSingRingSong=response;
                if (TextUtils.isEmpty(response.text)) {
                    mSongLyric.setText(mContext.getString(R.string.lbl_no_lyrics));
                    mSingRingWebView.setVisibility(View.GONE);

                }
                else {
                    hasLyrics = true;
                    mSingRingWebView.setVisibility(View.VISIBLE);
                    String url = Environment.url("http://www.music-portal.example/testi/copyright/?song_id="+mSingRingSong.id);
                    mSingRingWebView.loadUrl(url);
                    // "\ " separates the lines in the SingRing text: each becomes a line break.
                    String text = response.text.replace("\\ "," \n ");
                    // Attaching the lyrics to the shared SongDetail means they travel with it,
                    // including as playInfo.data when the song is played.
                    mSongDetail.singRingSong=mSingRingSong;
                    mSongLyric.setText(text);
                }

                // Masthead slot. Old views are removed first so a repeated success does not stack
                // ads. A new FrameLayout with a generated id is added before the transaction
                // because replace() needs a container with that id in the hierarchy.
                if (!TextUtils.isEmpty(response.htmlAdvMastHead)) {
                    mAdvMastheadContainer.removeAllViews();
                    mAdvMastheadContainer.setVisibility(View.VISIBLE);
                    FrameLayout newFragmentContainer = new FrameLayout(mContext);
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    newFragmentContainer.setLayoutParams(params);
                    newFragmentContainer.setId(GarsatixApplication.getInstance().generateViewId());
                    // Index 0 puts the masthead at the top of its container. The big rectangle
                    // below is appended instead.
                    mAdvMastheadContainer.addView(newFragmentContainer, 0);
                    // The ad string itself picks the child fragment: serialized Google ad data
                    // goes to the Google fragment, anything else is rendered as HTML.
                    if (BaseAdvSpiceRequest.checkIfIsGoogleAdvSerialized(response.htmlAdvMastHead)) {
                        getChildFragmentManager().beginTransaction().replace(newFragmentContainer.getId(), DetailAdvGoogleFragment.newInstance(response.htmlAdvMastHead)).commit();
                    } else {
                        getChildFragmentManager().beginTransaction().replace(newFragmentContainer.getId(), DetailAdvMastHeadWebFragment.newInstance(response.htmlAdvMastHead)).commit();
                    }
                } else {
                    // An empty or missing masthead string hides the whole slot.
                    mAdvMastheadContainer.setVisibility(View.GONE);
                }

                // Big-rectangle slot, handled the same way as the masthead but with its own web
                // fragment.
                if (!TextUtils.isEmpty(response.htmlAdvBigrectangle)) {
                    mAdvBigRectangleContainer.removeAllViews();
                    mAdvBigRectangleContainer.setVisibility(View.VISIBLE);
                    FrameLayout newFragmentContainer = new FrameLayout(mContext);
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    newFragmentContainer.setLayoutParams(params);
                    newFragmentContainer.setId(GarsatixApplication.getInstance().generateViewId());
                    mAdvBigRectangleContainer.addView(newFragmentContainer);
                    if (BaseAdvSpiceRequest.checkIfIsGoogleAdvSerialized(response.htmlAdvBigrectangle)) {
                        getChildFragmentManager().beginTransaction().replace(newFragmentContainer.getId(), DetailAdvGoogleFragment.newInstance(response.htmlAdvBigrectangle)).commit();
                    } else {
                        getChildFragmentManager().beginTransaction().replace(newFragmentContainer.getId(), DetailAdvBigrectangleWebFragment.newInstance(response.htmlAdvBigrectangle)).commit();
                    }
                } else {
                    mAdvBigRectangleContainer.setVisibility(View.GONE);
                }
            }
            else {
                mSongLyric.setText(mContext.getString(R.string.lbl_no_lyrics));
            }
            // Both branches set the same click handling on the options icon. They differ in three
            // ways: the menu type, SHARE_SHARELYRICS_BUY versus SHARE_BUY; whether mSingRingSong
            // reaches the Facebook shares; and whether a lyrics-sharing case exists.
            if(hasLyrics) {

            mIvOptions.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view){
                    // A fresh popup is built on each tap and anchored to the tapped icon.
                    PopupMenu menu = new PopupMenu(mContext, view);
                    menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // Maps the menu item id back to the option type it was built from in
                            // buildPopUpWithOptionType.
                            OptionItemType itemType = OptionItemType.itemType(item.getItemId());
                            switch (itemType) {
                                case SHARE_FACEBOOK:
                                    ShareUtilities.shareSongOnFacebook(mContext, mSongDetail,
                                            mSingRingSong);
                                    // Share tracking reads the sender section and subsection from
                                    // the host activity. The cast assumes the fragment is hosted
                                    // by SongDetailActivity.
                                    WebTrekkUtils.trackAction(mContext,
                                            WebTrekkUtils.getShare(mContext,
                                                    ((SongDetailActivity) getActivity()).senderSection,
                                                    ((SongDetailActivity) getActivity()).senderSubSection,
                                                    Audio.BRANO.getValue(), mSongDetail.title));
                                    break;
                                case FACEBOOK_MESSENGER:
                                    ShareUtilities.shareSongOnFacebookMessenger(mContext, mSongDetail,
                                            mSingRingSong);
                                    WebTrekkUtils.trackAction(mContext,
                                            WebTrekkUtils.getShare(mContext,
                                                    ((SongDetailActivity) getActivity()).senderSection,
                                                    ((SongDetailActivity) getActivity()).senderSubSection,
                                                    Audio.BRANO.getValue(), mSongDetail.title));
                                    break;
                                // WhatsApp and e-mail share through the same call as SMS, but only
                                // SMS sends a tracking action.
                                case WHATSAPP:
                                case EMAIL:
                                    ShareUtilities.shareSong(mContext, mSongDetail, itemType);
                                    break;
                                case SHARE_SMS:
                                    ShareUtilities.shareSong(mContext, mSongDetail, itemType);
                                    WebTrekkUtils.trackAction(mContext,
                                            WebTrekkUtils.getShare(mContext,
                                                    ((SongDetailActivity) getActivity()).senderSection,
                                                    ((SongDetailActivity) getActivity()).senderSubSection,
                                                    Audio.BRANO.getValue(), mSongDetail.title));
                                    break;
                                case SHARE_SONG_LYRICS:
                                    ShareUtilities.shareLyricsSong(mContext, mSongDetail, mSingRingSong, itemType);
                                    WebTrekkUtils.trackAction(mContext,
                                            WebTrekkUtils.getShare(mContext,
                                                    ((SongDetailActivity) getActivity()).senderSection,
                                                    ((SongDetailActivity) getActivity()).senderSubSection,
                                                    Audio.BRANO.getValue(), mSongDetail.title));
                                    break;
                                case BUY_SONG:
                                    // Passes artist and title to the Play Store purchase helper
                                    // and tracks a song-buy action with the sender sections.
                                    if(mSongDetail!=null){
                                        Utilities.buySongOnPlayStore(mContext,mSongDetail.artist,mSongDetail.title);
                                        WebTrekkUtils.trackAction(mContext, WebTrekkUtils.getSongBuy(mContext,
                                                ((SongDetailActivity) getActivity()).senderSection,
                                                ((SongDetailActivity) getActivity()).senderSubSection,
                                                mSongDetail.title));
                                    }
                                    break;

                                case COPY_LINK:
                                    // Copies mediaUrl as it is now. It is only filled if the
                                    // SongDetail arrived with one or after a successful
                                    // streaming-URL lookup.
                                    ShareUtilities.copyLink(mContext, mSongDetail.mediaUrl);
                                    break;
                                default:
                                    break;
                            }
                            // Returning false reports the item as not consumed to PopupMenu.
                            return false;
                        }
                    });
                    // Fills the menu with the options of this type just before showing it. The
                    // item ids added here are what OptionItemType.itemType decodes above.
                    ShareUtilities.buildPopUpWithOptionType(OptionsAdapter.OptionType.SHARE_SHARELYRICS_BUY, menu);
                    menu.show();
                }
            });
            }
            else{
                // Without lyrics: the Facebook shares get null instead of mSingRingSong, and the
                // menu has no lyrics option.
                mIvOptions.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view){
                        PopupMenu menu = new PopupMenu(mContext, view);
                        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                OptionItemType itemType = OptionItemType.itemType(item.getItemId());
                                switch (itemType) {
                                    case SHARE_FACEBOOK:
                                        ShareUtilities.shareSongOnFacebook(mContext, mSongDetail,
                                                null);
                                        WebTrekkUtils.trackAction(mContext,
                                                WebTrekkUtils.getShare(mContext,
                                                        ((SongDetailActivity) getActivity()).senderSection,
                                                        ((SongDetailActivity) getActivity()).senderSubSection,
                                                        Audio.BRANO.getValue(), mSongDetail.title));
                                        break;
                                    case FACEBOOK_MESSENGER:
                                        ShareUtilities.shareSongOnFacebookMessenger(mContext, mSongDetail,
                                                null);
                                        WebTrekkUtils.trackAction(mContext,
                                                WebTrekkUtils.getShare(mContext,
                                                        ((SongDetailActivity) getActivity()).senderSection,
                                                        ((SongDetailActivity) getActivity()).senderSubSection,
                                                        Audio.BRANO.getValue(), mSongDetail.title));
                                        break;
                                    case WHATSAPP:
                                    case EMAIL:
                                        ShareUtilities.shareSong(mContext, mSongDetail, itemType);
                                        break;
                                    case SHARE_SMS:
                                        ShareUtilities.shareSong(mContext, mSongDetail, itemType);
                                        WebTrekkUtils.trackAction(mContext,
                                                WebTrekkUtils.getShare(mContext,
                                                        ((SongDetailActivity) getActivity()).senderSection,
                                                        ((SongDetailActivity) getActivity()).senderSubSection,
                                                        Audio.BRANO.getValue(), mSongDetail.title));
                                        break;

                                    case BUY_SONG:
                                        if(mSongDetail!=null){
                                            Utilities.buySongOnPlayStore(mContext,mSongDetail.artist,mSongDetail.title);
                                            WebTrekkUtils.trackAction(mContext, WebTrekkUtils.getSongBuy(mContext,
                                                    ((SongDetailActivity) getActivity()).senderSection,
                                                    ((SongDetailActivity) getActivity()).senderSubSection,
                                                    mSongDetail.title));
                                        }
                                        break;

                                    case COPY_LINK:
                                        ShareUtilities.copyLink(mContext, mSongDetail.mediaUrl);
                                        break;
                                    default:
                                        break;
                                }
                                return false;
                            }
                        });
                        // SHARE_BUY builds the menu without the lyrics-sharing option.
                        ShareUtilities.buildPopUpWithOptionType(OptionsAdapter.OptionType.SHARE_BUY, menu);
                        menu.show();
                    }
                });
            }
        }

    }

    /**
     * Prepares the lyrics-page WebView with JavaScript and DOM storage on. Wide viewport and
     * overview mode are off, with a single-column layout, so the page is laid out at the view's
     * own width. The WebViewClient set at the end is replaced right after this call in
     * onCreateView.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setUpWebViewDefaults(WebView webView) {
        WebSettings settings = webView.getSettings();
        // Enable Javascript
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(false);
        settings.setLoadWithOverviewMode(false);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webView.getSettings().setAllowContentAccess(true);
        // These two file-URL setters exist only from API 16.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
            webView.getSettings().setAllowFileAccessFromFileURLs(false);
        }
        settings.setDomStorageEnabled(true);

        // Zoom controls are hidden only above Honeycomb.
        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            settings.setDisplayZoomControls(false);
        }

        // Enable remote debugging via chrome://inspect in debuggable builds
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (webView.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        // We set the WebViewClient to ensure links are consumed by the WebView rather
        // than passed to a browser if it can
        webView.setWebViewClient(new WebViewClient());
    }

    /**
     * Arguments are read once here. Without them mSongDetail stays null, and togglePlayMusic then
     * does nothing.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mSongDetail = (SongDetail) getArguments().getSerializable(KEY_SONG_DETAIL);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null root means the layout root's own layout_* attributes are not
        // applied from XML.
        View view = inflater.inflate(R.layout.fragment_song_detail, null);
        // The loader is set up from the inflated view before enqueSongDetailRequest calls
        // showLoading at the end of this method.
        initLoader(view);
        mIvSong = (ImageView) view.findViewById(R.id.iv_song);
        mSongTitle = (TextView) view.findViewById(R.id.song_title);
        mSongArtist = (TextView) view.findViewById(R.id.song_artist);
        mSongLyric = (TextView) view.findViewById(R.id.sing_lyric);
        mSingRingWebView = (WebView) view.findViewById(R.id.sing_ring_webview);
        mPlayBtn = (ImageView) view.findViewById(R.id.play_btn);
        // Every tap goes through togglePlayMusic, which decides between a lookup, a new stream and
        // a play/pause toggle.
        mPlayBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                togglePlayMusic();
            }
        });
        mIvOptions = (ImageView) view.findViewById(R.id.iv_options);
        mAdvBigRectangleContainer = (LinearLayout) view.findViewById(R.id.advBigRectangleContainer);
        mAdvMastheadContainer = (LinearLayout) view.findViewById(R.id.advMastheadContainer);

        setUpWebViewDefaults(mSingRingWebView);
        // Replaces the client set in setUpWebViewDefaults. Any navigation the page asks for opens
        // WebViewDetailActivity with the URL under "webview_url". Returning true keeps the lyrics
        // WebView on its own page.
        mSingRingWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Intent intent = new Intent(view.getContext(), WebViewDetailActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("webview_url", url);
                intent.putExtras(bundle);
                view.getContext().startActivity(intent);
                return true;
            }
        });

        // Started only after every view is bound, since SongDetailListener writes into all of
        // them.
        enqueSongDetailRequest();

        return view;
    }

    /**
     * With a null song nothing happens. Without focus and without mediaUrl, the streaming-URL
     * lookup starts and calls back here on success. Without focus but with a URL, a new single-URL
     * MUSIC stream starts, whose data is this SongDetail so onInfo can recognise it. With focus,
     * the current stream is toggled. Example: the first tap with an empty URL starts the lookup;
     * success stores the URL and starts the stream; a PLAY event then sets focus; the next tap
     * pauses.
     */
    private void togglePlayMusic(){
        if(mSongDetail==null)
            return;
        if (!playerFocus) {
            if (TextUtils.isEmpty(mSongDetail.mediaUrl)) {
                enqueItunesStreamingUrlRequest();
                return;
            }
            PlayInfo playInfo= new PlayInfo();
            playInfo.type=PlayInfoType.MUSIC;
            playInfo.section = "sezione=musica_testo";

            // A one-element URL list, with urlIndex 0 pointing at its only entry.
            playInfo.urls=new String[1];
            playInfo.urls[0]=mSongDetail.mediaUrl;
            playInfo.urlIndex=0;

            playInfo.data=mSongDetail;
            // Tracking data for the stream: sender section and subsection from the host activity,
            // audio kind BRANO, and the title as id.
            PlayerWebTrekk ptrekk= new PlayerWebTrekk();
            ptrekk.section=((SongDetailActivity) getActivity()).senderSection;
            ptrekk.subSection=((SongDetailActivity) getActivity()).senderSubSection;
            ptrekk.audio= Audio.BRANO.getValue();
            ptrekk.id=mSongDetail.title;
            playInfo.playerWebTrekk=ptrekk;
            PlayerController.playNewStream(mContext,playInfo);


        } else {
            PlayerController.togglePlay(mContext);
        }
    }

    /**
     * Otto handler for PlayInfo events. It is the only place that sets playerFocus and the
     * play/pause icon.
     */
    @Subscribe
    public void onInfo(PlayInfo playInfo){
        mPlayInfo=playInfo;
        // Any non-MUSIC stream means this song is not the one playing: focus is dropped and the
        // play icon is shown.
        if(!PlayInfoType.MUSIC.equals(mPlayInfo.type)){
            playerFocus=false;
            mPlayBtn.setImageResource(R.drawable.play_dark);
            return;
        }
        if(mPlayInfo.data instanceof SongDetail) {
            SongDetail song = (SongDetail) mPlayInfo.data;
            if(mSongDetail!=null&&mSongDetail.mediaUrl!=null) {
                // The stream is matched to this song by comparing mediaUrl, so a song that has not
                // yet fetched its URL never matches.
                if (song.mediaUrl.equals(mSongDetail.mediaUrl)) {
                    playerFocus = true;
                    // PLAY keeps focus and shows pause. STOP drops focus, so the next tap starts a
                    // new stream. Any other state keeps focus with the play icon, so the next tap
                    // toggles the same stream back on.
                    if (mPlayInfo.mediaPlayerState.equals(MediaPlayerState.PLAY)) {
                        mPlayBtn.setImageResource(R.drawable.pause_dark);
                    } else if (mPlayInfo.mediaPlayerState.equals(MediaPlayerState.STOP)) {
                        playerFocus = false;
                        mPlayBtn.setImageResource(R.drawable.play_dark);
                    } else {
                        mPlayBtn.setImageResource(R.drawable.play_dark);
                    }
                }
                else
                {
                    playerFocus = false;
                    mPlayBtn.setImageResource(R.drawable.play_dark);
                }
            }
            else
            {
                playerFocus = false;
                mPlayBtn.setImageResource(R.drawable.play_dark);
            }
        }
        else
        {
            playerFocus = false;
            mPlayBtn.setImageResource(R.drawable.play_dark);
        }
    }
    /**
     * Each resume asks the player for its current info. onInfo is where PlayInfo results refresh
     * playerFocus and the button after the fragment comes back.
     */
    @Override
    public void onResume() {
        super.onResume();
        PlayerController.getInfo(mContext);
    }

}
