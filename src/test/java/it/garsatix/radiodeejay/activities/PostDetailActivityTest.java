/*
 * Each test opens PostDetailActivity or one of the screens it leads to, and reads results from the
 * Robolectric shadows. The article tests wait, through the host rule, until the PostDetailFragment
 * in the content frame has its related posts, then inspect the HTML last loaded into its WebView.
 * Links are pulled from that HTML and passed straight to the WebView client's
 * shouldOverrideUrlLoading. The test then checks the intent that was started, or the fragment that
 * replaced the article. The toolbar share popup is driven by menu, and read-later state is read
 * back through ReadLaterManagerUtils.
 */
package it.garsatix.radiodeejay.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import it.garsatix.radiodeejay.R;
import it.garsatix.radiodeejay.fragments.PostDetailFragment;
import it.garsatix.radiodeejay.host.AppHost;
import it.garsatix.radiodeejay.host.AppTestRunner;
import it.garsatix.radiodeejay.models.dialog.OptionItemType;
import it.garsatix.radiodeejay.models.garsatix.GarsatixPost;
import it.garsatix.radiodeejay.utils.ReadLaterManagerUtils;

import java.io.Serializable;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * F2 read an article, F6 its photo gallery, F7 the in-app browser its links open.
 */
@RunWith(AppTestRunner.class)
public class PostDetailActivityTest {

    /**
     * Captures the value of each double-quoted href attribute, stopping at the next quote;
     * single-quoted attributes are not matched.
     */
    private static final Pattern HREF = Pattern.compile("href=\"([^\"]+)\"");

    /**
     * Supplies waitUntil, which takes a description, a time limit and a condition, and the
     * visibleTexts helper.
     */
    @Rule
    public final AppHost host = new AppHost();

    @Test
    public void articleShowsWithItsRelatedPosts() throws Exception {
        // The id travels as a String extra; open accepts any Serializable, so a whole GarsatixPost
        // can be passed the same way.
        PostDetailActivity activity = open("key_post_id", "1002");
        PostDetailFragment post = shown(activity);
        String html = html(post);
        assertTrue(html.contains("<h1>I Fari Spenti annunciano il nuovo album</h1>"));
        // a video's address alone in its paragraph becomes its player
        assertTrue(html, html.contains("<iframe src=\"" + System.getProperty("garsatix.server") + "/www.station.example/video/fari-spenti-in-studio/?adref="
                + post.getGarsatixDetailPostResponse().post.getLinkUrl()));
        // The related post's title has to be among the texts visible in the window, not just
        // present in the fragment's data.
        List<String> texts = AppHost.visibleTexts(activity.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Cinque canzoni per l'estate"));

        // Tapping the first related row must start another detail screen, keyed by that row's post
        // id under the same extra the test opens with.
        ListView related = (ListView) post.getView().findViewById(R.id.list);
        shadowOf(related).performItemClick(0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(post.mRelated.get(0).id, next.getStringExtra("key_post_id"));
    }

    @Test
    public void linksOpenTheNestedArticleTheBrowserOrLeaveTheApp() throws Exception {
        PostDetailActivity activity = open("key_post_id", "1002");
        PostDetailFragment post = shown(activity);
        WebView web = post.getWebView();
        // Each call to link returns the first href in document order that contains the fragment,
        // or fails the test.
        String page = link(html(post), "/artisti/");
        String outside = link(html(post), "fari-spenti.example");

        // A true return means the WebView does not load the page itself; the activity starts
        // WebViewDetailActivity with the URL instead.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, page));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewDetailActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals(page, browser.getStringExtra("webview_url"));

        // a link that opened a new window leaves the app
        assertTrue(outside, outside.endsWith("#ovolab_external_link"));
        // The return value is not checked here; only the ACTION_VIEW intent that results is.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, outside);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(outside, view.getDataString());

        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link(html(post), "article:"));
        // A one-element array lets the lambda store the fragment it finds, since captured locals
        // must be effectively final.
        PostDetailFragment[] nested = new PostDetailFragment[1];
        host.waitUntil("the nested article", Duration.ofSeconds(20), () -> {
            nested[0] = (PostDetailFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
            // The new fragment must differ from the first one and must have its own response
            // loaded, so the old article is not taken for the nested one.
            return nested[0] != post && nested[0].getGarsatixDetailPostResponse() != null;
        });
        assertTrue(html(nested[0]).contains("<h1>La classifica della settimana: Mille Colori in vetta</h1>"));
    }

    @Test
    public void filmPostGetsTheSponsorHeaderItsAnnouncementsAndFilmsOfItsGenre() throws Exception {
        // Built by hand because open puts only one extra, and a film needs the film flag as well
        // as the id.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PostDetailActivity.class);
        intent.putExtra("key_post_id", "1006");
        intent.putExtra("key_post_is_film", true);
        PostDetailActivity activity = Robolectric.buildActivity(PostDetailActivity.class, intent).setup().get();
        PostDetailFragment post = (PostDetailFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // Both the announcement and the related list are loaded separately; waiting on only one of
        // them could inspect a page that is still incomplete.
        host.waitUntil("the film and its announcements", Duration.ofSeconds(20),
                () -> post.mAnnouncement != null && post.mRelated != null);
        String html = html(post);
        assertTrue(html.contains("/media/img/cinema-640x120.png"));
        assertTrue(html.contains("Disponibile in prevendita"));
        // announcements of other areas are not Google Play's
        assertFalse(html.contains("Trova il cinema"));
        // no other thriller: the films are related by genre, not by their category
        assertEquals(View.GONE, post.getView().findViewById(R.id.relatedLayout).getVisibility());
        // A film post leaves the toolbar title empty.
        assertEquals("", ((TextView) activity.findViewById(R.id.toolbar_title_tv)).getText().toString());
    }

    @Test
    public void listPostAndSavedPostAreLoadedInFull() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PostDetailActivity.class);
        intent.putExtra("key_post_id", "1003");
        intent.putExtra("key_post_is_list", true);
        // The list flag makes the fragment load the full list post; its numbered headings only
        // appear in the complete body.
        PostDetailFragment list = shown(Robolectric.buildActivity(PostDetailActivity.class, intent).setup().get());
        assertTrue(html(list).contains("<h2>2. Strade Bagnate</h2>"));

        // a post saved to read later carries only its list fields
        GarsatixPost saved = new GarsatixPost();
        saved.id = "1002";
        saved.title = "I Fari Spenti annunciano il nuovo album";
        // The body paragraph asserted below is not in the saved object, so it appears only if the
        // fragment fetched the full post by id.
        PostDetailFragment post = shown(open("key_post", saved));
        assertTrue(html(post).contains("Il primo singolo"));
    }

    @Test
    public void toolbarSharesTheArticleAndSavesItToReadLater() throws Exception {
        PostDetailActivity activity = open("key_post_id", "1002");
        PostDetailFragment post = shown(activity);
        // The link URL of the loaded post is what both the share text and the read-later entry
        // must carry.
        String link = post.getGarsatixDetailPostResponse().post.getLinkUrl();

        menu(activity, OptionItemType.SHARE_SMS);
        // Sharing starts a chooser, and the actual share intent is wrapped inside it as
        // EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(link));

        menu(activity, OptionItemType.ADD_TO_LEGGIDOPO_GENERIC);
        List<Serializable> later = ReadLaterManagerUtils.getListOfReadLater(activity, true);
        assertEquals(link, ((GarsatixPost) later.get(0)).getLinkUrl());
        // The list must be empty after removal, so the post just added has to be its only entry.
        menu(activity, OptionItemType.REM_FROM_LEGGIDOPO_GENERIC);
        assertTrue(ReadLaterManagerUtils.getListOfReadLater(activity, true).isEmpty());
    }

    @Test
    public void galleryOfAnArticleShowsItsPicturesInAPager() throws Exception {
        PostDetailActivity activity = open("key_post_id", "1004");
        PostDetailFragment post = shown(activity);
        WebView web = post.getWebView();
        // The photogallery link starts PhotoGalleryActivity, with the pictures passed as a
        // serializable list under gallery_key.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link(html(post), "photogallery:"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        ArrayList<?> pictures = (ArrayList<?>) intent.getSerializableExtra("gallery_key");
        assertEquals(4, pictures.size());

        // The same intent that the article started is used to build the gallery, so the pager
        // receives exactly those pictures.
        PhotoGalleryActivity gallery = Robolectric.buildActivity(PhotoGalleryActivity.class, intent).setup().get();
        ViewPager pager = (ViewPager) gallery.findViewById(R.id.pager);
        host.waitUntil("the pictures", Duration.ofSeconds(10), () -> pager.getAdapter() != null);
        assertEquals(4, pager.getAdapter().getCount());
        // Pages are counted from zero, and the caption counts from one: index 2 of 4 pictures
        // reads "3 di 4".
        pager.setCurrentItem(2);
        assertEquals("3 di 4", ((TextView) gallery.findViewById(R.id.photogallery_tv)).getText().toString());
    }

    @Test
    public void browserOpensThePage() throws Exception {
        String url = System.getProperty("garsatix.server") + "/www.station.example/artisti/i-fari-spenti/";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewDetailActivity.class);
        intent.putExtra("webview_url", url);
        WebViewDetailActivity browser = Robolectric.buildActivity(WebViewDetailActivity.class, intent).setup().get();
        WebView web = (WebView) browser.findViewById(R.id.web_view);
        // The browser must load the URL it was given without changing it.
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
    }

    private PostDetailActivity open(String key, Serializable value) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PostDetailActivity.class);
        intent.putExtra(key, value);
        return Robolectric.buildActivity(PostDetailActivity.class, intent).setup().get();
    }

    /**
     * The article, once shown with its related posts
     */
    private PostDetailFragment shown(PostDetailActivity activity) throws Exception {
        PostDetailFragment post = (PostDetailFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // Related posts are set only after the article has been loaded, so a non-null list means
        // the HTML is ready to read.
        host.waitUntil("the article", Duration.ofSeconds(20), () -> post.mRelated != null);
        return post;
    }

    private static String html(PostDetailFragment post) {
        // This is the data of the most recent loadDataWithBaseURL call, so after a navigation it
        // reflects the page that is now shown.
        return shadowOf(post.getWebView()).getLastLoadDataWithBaseURL().data;
    }

    private static String link(String html, String part) {
        Matcher href = HREF.matcher(html);
        while (href.find()) {
            if (href.group(1).contains(part)) {
                return href.group(1);
            }
        }
        throw new AssertionError("no link with " + part + " in " + html);
    }

    /**
     * Taps the toolbar's share button, then the option of the popup
     */
    private static void menu(PostDetailActivity activity, OptionItemType option) {
        // The share button does not act by itself; it opens a PopupMenu, which the shadow then
        // reports as the most recent one.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_share));
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            MenuItem item = popup.getMenu().getItem(i);
            // itemType maps a menu id back to its OptionItemType; the listener is called directly
            // with the matching item.
            if (OptionItemType.itemType(item.getItemId()) == option) {
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
                return;
            }
        }
        throw new AssertionError("no option " + option);
    }
}
