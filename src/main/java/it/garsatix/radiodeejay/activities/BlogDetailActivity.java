/*
 * Shows one blog's detail page in a BlogDetailFragment. The blog comes either from the serialized
 * KEY_BLOG extra, or, for a data link that lacks it, from a fetched blog list matched against the
 * link's feed URL. loadBlogContent picks the path. On the request path, BlogRequestListener
 * attaches to a request already pending under the activity's hashCode, or starts one. On success
 * it sets mBlog, refreshes the menu data, sends the tracking event and installs the fragment.
 * mBlog is the state that tracking and updateMenuTitles read. Back navigation leaves fullscreen
 * video before it closes the screen.
 */
package it.garsatix.radiodeejay.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.PendingRequestListener;

import it.garsatix.radiodeejay.GarsatixApplication;
import it.garsatix.radiodeejay.R;
import it.garsatix.radiodeejay.components.VideoEnabledWebChromeClient;
import it.garsatix.radiodeejay.components.VideoEnabledWebView;
import it.garsatix.radiodeejay.fragments.BlogDetailFragment;
import it.garsatix.radiodeejay.fragments.whatshot.WhatsHotFragment;
import it.garsatix.radiodeejay.models.garsatix.GarsatixBlog;
import it.garsatix.radiodeejay.models.garsatix.responses.GarsatixBlogResponse;
import it.garsatix.radiodeejay.models.rss.Item;
import it.garsatix.radiodeejay.models.rss.response.BlogRssResponse;
import it.garsatix.radiodeejay.spice.requests.BlogsRequest;
import it.garsatix.radiodeejay.utils.FragmentResolver;
import it.garsatix.radiodeejay.webtrekk.WebTrekkUtils;

public class BlogDetailActivity extends BaseEditorialActivity {

    /**
     * Intent extra key for the Serializable GarsatixBlog to show; whether it is present decides
     * which branch loadBlogContent takes when a data link is present.
     */
    public static final String KEY_BLOG = "key_blog";

    /**
     * Blog on screen; stays null until the extra is read or the fetched list yields a match, and
     * while null sendOpenDetailEvent tracks nothing and contentId becomes null.
     */
    private GarsatixBlog mBlog;

    /**
     * Only attaches a listener to a request already pending under this activity's hashCode; when
     * none is pending, the listener's onRequestNotFound starts it, so this one call covers both
     * cases.
     */
    private void enqueBlogRequest() {
        mUncachedSpiceManager.addListenerIfPending(
                GarsatixBlogResponse.class,
                hashCode(),
                new BlogRequestListener());
    }

    private void loadBlogContent() {
        if (getIntent() != null) {
            if (getIntent().getData() != null) {
                // A push link carries no blog; onPause drops its "from_push" marker, so a link
                // without KEY_BLOG (e.g. recreated after a rotation) takes this path too.
                if (!getIntent().hasExtra(KEY_BLOG)) {
                    // Opening by link alone is tracked as an application start marked with the
                    // push parameter; the blog itself is only known later, when the request
                    // succeeds.
                    GarsatixApplication.getInstance().trackApplicationStart(
                            getApplicationContext(),
                            WebTrekkUtils.addFromPushParameter());

                    // resetta i badge delle notifiche
                    GarsatixApplication.getInstance().resetNotifications();

                    enqueBlogRequest();
                } else {
                    // A link with its blog, as the read later list gives it.
                    mBlog = (GarsatixBlog) getIntent().getSerializableExtra(KEY_BLOG);
                    // blogName is read at once, so this branch expects KEY_BLOG to hold a blog;
                    // the fragment also receives the link's data string.
                    setDefaultToolbarTitle(mBlog.blogName.toUpperCase());
                    BlogDetailFragment blogDetailFragment = BlogDetailFragment.newInstance(
                            mBlog, getIntent().getDataString());
                    getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.content_frame, blogDetailFragment)
                            .commit();
                }

            } else {
                // With no data link the KEY_BLOG extra is expected as well, since blogName is read
                // right away.
                mBlog = (GarsatixBlog) getIntent().getSerializableExtra(KEY_BLOG);
                setDefaultToolbarTitle(mBlog.blogName.toUpperCase());
                BlogDetailFragment blogDetailFragment = BlogDetailFragment.newInstance(mBlog);
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.content_frame, blogDetailFragment)
                        .commit();
            }
        }
    }


    @Override
    public void onBackPressed() {

        FragmentManager fragmentManager = getSupportFragmentManager();
        // The blog fragment's web view is handled first; with no blog on screen (a push still
        // loading or not found) back closes the screen.
        if (fragmentManager.findFragmentById(R.id.content_frame) instanceof BlogDetailFragment) {

            // A fullscreen video takes the back press first; the fragment's web chrome client
            // reports and leaves that state.
            VideoEnabledWebChromeClient webChromeClient = ((BlogDetailFragment) fragmentManager.findFragmentById(R.id.content_frame)).
                    getWebChromeClient();

            if (!webChromeClient.isVideoFullscreen()) {
                // With no fullscreen video, the web view is stopped, loaded with an empty URL and
                // reloaded, and then the normal back handling closes the screen.
                VideoEnabledWebView webview = ((BlogDetailFragment) fragmentManager.findFragmentById(R.id.content_frame)).
                        getWebView();
                if (webview != null) {
                    webview.stopLoading();
                    webview.loadUrl("");
                    webview.reload();
                }
                super.onBackPressed();
            } else {
                // halt video
                webChromeClient.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, getIntent in loadBlogContent, onUpSelected, sendOpenDetailEvent and
        // the request listener would still return the intent that first created the activity.
        setIntent(intent); // updates current intent
        loadBlogContent();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sent on every start but only once mBlog is set; the request path sends it itself right
        // after the match.
        sendOpenDetailEvent();
    }

    @Override
    protected void onUpSelected() {
        // A from_push extra means the screen was reached from a notification, so up first brings
        // the first-level screen forward on the blogs page before the base up handling runs.
        if (getIntent().getExtras() != null
                && getIntent().getExtras().containsKey("from_push")) {

            // se provengo da una notifica apro la pagina dei blog
            Intent i = new Intent(this, FirstLevelActivity.class);
            // The page is stored as the enum ordinal, so reordering SelectedPage changes which
            // page this value selects.
            i.putExtra("selected_page",
                    WhatsHotFragment.SelectedPage.BLOG.ordinal());
            FragmentResolver.Type.writeToIntent(i, FragmentResolver.Type.WHATS_HOT);

            // SINGLE_TOP keeps an existing FirstLevelActivity at the top from being stacked again;
            // it receives the intent instead.
            i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            startActivity(i);
        }
        super.onUpSelected();
    }

    public void sendOpenDetailEvent() { // aperturaDettaglioBlog
        if (mBlog != null) {
            // Push-opened details are tracked with the extra push parameter so they can be told
            // apart; onPause drops the marker, which may leave no extras at all.
            if (getIntent().hasExtra("from_push")) {
                // Same open event as the branch below, with the push parameter added so
                // push-opened details can be counted apart.
                WebTrekkUtils.trackAction(
                        this,
                        WebTrekkUtils.getAperturaDettaglio(
                                this,
                                WebTrekkUtils.Section.WEB.getValue(),
                                WebTrekkUtils.SubSection.BLOGGERS.getValue(),
                                WebTrekkUtils.Type.BLOG.getValue(),
                                mBlog.blogName),
                        WebTrekkUtils.addFromPushParameter());
            } else {
                WebTrekkUtils.trackAction(
                        this,
                        WebTrekkUtils.getAperturaDettaglio(
                                this,
                                WebTrekkUtils.Section.WEB.getValue(),
                                WebTrekkUtils.SubSection.BLOGGERS.getValue(),
                                WebTrekkUtils.Type.BLOG.getValue(),
                                mBlog.blogName));
            }
        }
    }

    @Override
    public void updateMenuTitles() {

        // item stays null unless the fragment on screen has an RSS response with a calendar map.
        Item item = null;
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.findFragmentById(R.id.content_frame) instanceof BlogDetailFragment) {
            BlogDetailFragment fragment = (BlogDetailFragment)
                    fragmentManager.findFragmentById(R.id.content_frame);
            BlogRssResponse rssResponse = fragment.getBlogRssResponse();

            if (rssResponse != null && rssResponse.calendarHashMap != null) {
                // The entry stored under lastKey supplies the newest post, whose link and title
                // then replace the blog's own.
                String latestItemKey = rssResponse.lastKey;
                item = rssResponse.calendarHashMap.get(latestItemKey);
            }
        }

        if (item != null) {
            mBlog.link = item.link;
            mBlog.title = item.title;
        }

        // contentId and detailItem feed the menu; with no blog both end up null, and with no RSS
        // entry the blog's own link is used.
        contentId = mBlog != null ? mBlog.link : null;
        detailItem = mBlog;
    }

    public class BlogRequestListener implements PendingRequestListener<GarsatixBlogResponse> {
        @Override
        public void onRequestFailure(SpiceException e) {
            // Only the loading indicator goes away; no fragment is installed, so a back press
            // falls to the plain super.onBackPressed branch.
            hideLoading();
        }

        @Override
        public void onRequestNotFound() {
            BlogsRequest request = new BlogsRequest();
            // An always-expired cache duration with the uncached manager always fetches fresh
            // data; the same hashCode key lets later calls reattach.
            mUncachedSpiceManager.execute(request, BlogDetailActivity.this.hashCode(), DurationInMillis.ALWAYS_EXPIRED,
                    new BlogRequestListener());
        }

        @Override
        public void onRequestSuccess(GarsatixBlogResponse garsatixBlogResponse) {
            hideLoading();

            // The feed URL is derived from the link that opened the screen; the first blog whose
            // blogFeed contains it wins and the loop stops, while no match leaves mBlog null and
            // no fragment.
            String feedUrlFromBlogItem = BlogDetailFragment.getFeedUrlFromWebUrl(
                    getIntent().getData().toString());

            for (GarsatixBlog item : garsatixBlogResponse.blogs) {
                if (item.blogFeed.contains(feedUrlFromBlogItem)) {
                    mBlog = item;
                    // mBlog is set before both calls because each reads it; the fragment is
                    // committed only afterwards, so contentId comes from the blog's own link here.
                    updateMenuTitles();
                    sendOpenDetailEvent();
                    setDefaultToolbarTitle(item.blogName.toUpperCase());
                    setDefaultToolbarTitle(item.blogName.toUpperCase());
                    BlogDetailFragment fragment = BlogDetailFragment.newInstance(
                            item, getIntent().getDataString());
                    getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.content_frame, fragment)
                            .commit();
                    break;
                }
            }
        }
    }
}
