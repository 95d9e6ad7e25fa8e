/*
 * Shows one post in a PostDetailFragment, built from a serialized GarsatixPost when the intent has
 * one, otherwise from the post id. loadPostContent copies the intent's extras into the public
 * fields and replaces the content frame; onNewIntent calls it after setIntent. onStart sends an
 * opening-detail tracking action when a sender section is known, adding a push parameter for push
 * intents. Back stops the web view unless a video is fullscreen, and Up from a push first opens
 * FirstLevelActivity on WHATS_HOT. setPostContent and updateMenuTitles keep detailItem and
 * contentId matched to mPost.
 */
package it.garsatix.radiodeejay.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.Toast;

import it.garsatix.radiodeejay.GarsatixApplication;
import it.garsatix.radiodeejay.R;
import it.garsatix.radiodeejay.components.VideoEnabledWebChromeClient;
import it.garsatix.radiodeejay.components.VideoEnabledWebView;
import it.garsatix.radiodeejay.fragments.PostDetailFragment;
import it.garsatix.radiodeejay.models.garsatix.GarsatixPost;
import it.garsatix.radiodeejay.utils.FragmentResolver;
import it.garsatix.radiodeejay.webtrekk.WebTrekkUtils;

/**
 * Questa activity contiene un PostDetailFragment.
 * Lo scopo primario è quella di permettere la visualizzazione di contenuti Post da notifiche che
 * richiedono l'apertura diretta di un dettaglio.
 */
public class PostDetailActivity extends BaseEditorialActivity {

    /**
     * Intent extra keys read by loadPostContent; KEY_POST takes precedence over KEY_POST_ID when
     * both are present.
     */
    public final static String KEY_POST_ID = "key_post_id";
    public final static String KEY_POST_IS_LIST = "key_post_is_list";
    public final static String KEY_POST_IS_FILM = "key_post_is_film";
    public final static String KEY_POST = "key_post";

    public final static String KEY_SENDER_SECTION = "key_sender_section";
    public final static String KEY_SENDER_SUBSECTION = "key_sender_subsection";

    /**
     * Used to build the fragment and as the tracked id only while mPost is null.
     */
    public String mPostId;
    public boolean mPostIsList;
    public GarsatixPost mPost;
    /**
     * When true the toolbar title is blanked and the fragment gets the film flag.
     */
    public boolean mPostIsFilm = false;

    /**
     * Stays null unless an intent carried KEY_SENDER_SECTION; while null, sendOpenDetailEvent
     * tracks nothing.
     */
    public String senderSection;
    public String senderSubSection;

    private void loadPostContent() {
        setDefaultToolbarTitle(this.getString(R.string.title_wh).toUpperCase());

        if (getIntent() != null) {
            // A push-opened post counts as an application start with the from-push parameter and
            // clears pending notifications.
            if (getIntent().getExtras().containsKey("from_push")) {
                GarsatixApplication.getInstance().trackApplicationStart(getApplicationContext(), WebTrekkUtils.addFromPushParameter());
                GarsatixApplication.getInstance().resetNotifications();
            }
            // These fields are overwritten on each call, null or false when the extra is missing.
            mPostId = getIntent().getStringExtra(KEY_POST_ID);
            mPostIsList = getIntent().getBooleanExtra(KEY_POST_IS_LIST, false);
            mPostIsFilm = getIntent().getBooleanExtra(KEY_POST_IS_FILM, false);

            mPost = (GarsatixPost) getIntent().getSerializableExtra(KEY_POST);

            // The sender fields change only when their key is present, so values from an earlier
            // intent survive an onNewIntent that lacks them.
            if ( getIntent().getExtras().containsKey(KEY_SENDER_SECTION) ) {
                senderSection = getIntent().getStringExtra( KEY_SENDER_SECTION );
            }

            if ( getIntent().getExtras().containsKey(KEY_SENDER_SUBSECTION) ) {
                senderSubSection = getIntent().getStringExtra( KEY_SENDER_SUBSECTION );
            }
        }

        if (mPostIsFilm) {
            // Films get an empty title in place of the one set at the top of this method.
            setDefaultToolbarTitle("");
        }

        PostDetailFragment fragment;

        // A full post object is passed when available; otherwise the fragment receives only the
        // id.
        if ( mPost != null ) {
            fragment = PostDetailFragment.newInstance( mPost, mPostIsList, mPostIsFilm );
        } else {
            fragment = PostDetailFragment.newInstance( mPostId, mPostIsList, mPostIsFilm );
        }

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, fragment )
                .commit();
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        // Acts only when the frame holds a PostDetailFragment; with any other fragment the press
        // does nothing.
        if (fm.findFragmentById(R.id.content_frame) instanceof PostDetailFragment) {
            PostDetailFragment fragment = (PostDetailFragment) fm.findFragmentById(R.id.content_frame);
            VideoEnabledWebChromeClient videoClient = fragment.getWebChromeClient();
            // Outside fullscreen the page is halted by stopping the load, loading an empty URL and
            // reloading, before normal back handling closes the screen.
            if (!videoClient.isVideoFullscreen()) {
                VideoEnabledWebView webView = fragment.getWebView();
                if ( webView != null )  {
                    webView.stopLoading();
                    webView.loadUrl( "" );
                    webView.reload();
                }
                super.onBackPressed();
            } else {
                // In fullscreen the press goes to the video client instead of closing the screen.
                videoClient.onBackPressed();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    @Override
    protected boolean onMyMenuItemClick(MenuItem item) {
        return super.onMyMenuItemClick(item);
    }

    @Override
    public boolean onMyMenuItemExpand(MenuItem item) {
        // Shows the expanded item's title as a short toast before the base handling.
        Toast.makeText(this, item.getTitle(), Toast.LENGTH_SHORT).show();

        return super.onMyMenuItemExpand(item);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // setIntent must come first because loadPostContent reads everything through getIntent.
        this.setIntent(intent);

        loadPostContent();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Tracking is sent on every onStart, so coming back to this screen sends it again.
        sendOpenDetailEvent();
    }

    @Override
    protected void onUpSelected() {
        // Up from a push opens FirstLevelActivity on the WHATS_HOT section with selected_page 0;
        // the base Up handling then runs in every case.
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("from_push")) {
            Intent intent = new Intent(this, FirstLevelActivity.class);
            intent.putExtra("selected_page", 0);
            FragmentResolver.Type.writeToIntent(intent, FragmentResolver.Type.WHATS_HOT);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            startActivity(intent);
        }

        super.onUpSelected();
    }

    public void sendOpenDetailEvent() {

        // Both branches send the same action, with an empty subsection when none is set and the id
        // from mPost when loaded, else mPostId; push intents add the from-push parameter.
        if ( senderSection != null ) {
            if ( ! getIntent().getExtras().containsKey( "from_push" ) ) {
                WebTrekkUtils.trackAction(
                        this,
                        WebTrekkUtils.getAperturaDettaglio(
                                this,
                                senderSection,
                                TextUtils.isEmpty(senderSubSection) ? "" : senderSubSection,
                                WebTrekkUtils.Type.ARTICOLO.getValue(),
                                mPost != null ? mPost.id : mPostId
                        )
                );
            } else {
                WebTrekkUtils.trackAction(
                        this,
                        WebTrekkUtils.getAperturaDettaglio(
                                this,
                                senderSection,
                                TextUtils.isEmpty(senderSubSection) ? "" : senderSubSection,
                                WebTrekkUtils.Type.ARTICOLO.getValue(),
                                mPost != null ? mPost.id : mPostId
                        ),
                        WebTrekkUtils.addFromPushParameter()
                );
            }
        }
    }

    /**
     * Stores the loaded post and refreshes detailItem and contentId through updateMenuTitles.
     */
    public void setPostContent( GarsatixPost post ) {
        mPost = post;
        detailItem = post;
        updateMenuTitles();
    }

    @Override
    public void updateMenuTitles() {
        // contentId is the post's link URL, or null while no post is loaded.
        contentId = mPost != null ? mPost.getLinkUrl() : null;
        detailItem = mPost;
    }
}
