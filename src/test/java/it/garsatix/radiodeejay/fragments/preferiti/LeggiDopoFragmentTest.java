/*
 * Tests the read-later tab of Preferiti across several activities. It saves article 1001 from
 * PostDetailActivity's share menu, then opens a blog from the WHATS_HOT page 1 list and saves it
 * the same way, destroying each activity before the next. It then opens PREFERITI on page 1 and
 * checks that each row opens the right detail, that the menu copies the article's link to the
 * clipboard, and that the blog saved last comes first. Finally it checks that removing both
 * empties the list and the read-later store.
 */
package it.garsatix.radiodeejay.fragments.preferiti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.PopupMenu;

import it.garsatix.radiodeejay.R;
import it.garsatix.radiodeejay.activities.BlogDetailActivity;
import it.garsatix.radiodeejay.activities.FirstLevelActivity;
import it.garsatix.radiodeejay.activities.PostDetailActivity;
import it.garsatix.radiodeejay.host.AppHost;
import it.garsatix.radiodeejay.host.AppTestRunner;
import it.garsatix.radiodeejay.models.garsatix.GarsatixBlog;
import it.garsatix.radiodeejay.models.garsatix.GarsatixPost;
import it.garsatix.radiodeejay.utils.ReadLaterManagerUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * G4: an article and a blog saved from their toolbar menu are listed in Preferiti, tab Leggi dopo,
 * most recent first; tapping opens each, the menu copies the link and removes them.
 */
@RunWith(AppTestRunner.class)
public class LeggiDopoFragmentTest {

    @Rule
    public final AppHost host = new AppHost();

    @Test
    public void articleAndBlogAreSavedListedOpenedAndRemoved() throws Exception {
        Intent article = new Intent(RuntimeEnvironment.getApplication(), PostDetailActivity.class).putExtra(PostDetailActivity.KEY_POST_ID, "1001");
        ActivityController<PostDetailActivity> post = Robolectric.buildActivity(PostDetailActivity.class, article).setup();
        // mPost is read straight from the activity; it becomes non-null once the article has
        // loaded, and its title is needed later to find the saved row.
        host.waitUntil("the article", Screens.WAIT, () -> post.get().mPost != null);
        // The latest popup is noted before the click, so pick waits for a new popup instead of
        // using one already shown.
        PopupMenu before = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(post.get()).clickMenuItem(R.id.action_share);
        Screens.pick(host, before, "Leggi dopo");
        String postTitle = post.get().mPost.title;
        post.pause().stop().destroy();

        ActivityController<FirstLevelActivity> bloggers = Screens.section("WHATS_HOT", 1);
        // The tap only records an activity start in Robolectric; that intent is taken and used to
        // build BlogDetailActivity by hand.
        Screens.tap(Screens.waitRow(host, bloggers.get(), R.id.list, "Dal Il Blog di Anna"));
        Intent opened = shadowOf(bloggers.get()).getNextStartedActivity();
        bloggers.pause().stop().destroy();
        ActivityController<BlogDetailActivity> blog = Robolectric.buildActivity(BlogDetailActivity.class, opened).setup();
        host.waitUntil("the blog", Screens.WAIT, () -> Screens.visible(blog.get(), "IL BLOG DI ANNA"));
        before = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(blog.get()).clickMenuItem(R.id.action_share);
        Screens.pick(host, before, "Leggi dopo");
        blog.pause().stop().destroy();

        ActivityController<FirstLevelActivity> preferiti = Screens.section("PREFERITI", 1);
        FirstLevelActivity activity = preferiti.get();
        // The article row is found by the title read from mPost, since the test does not fix that
        // text.
        View postRow = Screens.waitRow(host, activity, R.id.programmi_audio_preferiti_list, postTitle);
        Screens.tap(postRow);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PostDetailActivity.class.getName(), next.getComponent().getClassName());
        GarsatixPost saved = (GarsatixPost) next.getSerializableExtra(PostDetailActivity.KEY_POST);
        assertEquals("1001", saved.id);

        // Copy link must put the saved post's getLinkUrl into the clipboard's first item as plain
        // text.
        Screens.menu(host, postRow, R.id.iv_option, "Copia link");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(saved.getLinkUrl(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        View blogRow = Screens.row(activity, R.id.programmi_audio_preferiti_list, "La sveglia delle cinque");
        // Position 0 for the blog, which was saved after the article, shows the list is newest
        // first.
        assertEquals(0, ((AdapterView<?>) blogRow.getParent()).getPositionForView(blogRow));
        Screens.tap(blogRow);
        next = shadowOf(activity).getNextStartedActivity();
        assertEquals(BlogDetailActivity.class.getName(), next.getComponent().getClassName());
        GarsatixBlog savedBlog = (GarsatixBlog) next.getSerializableExtra("key_blog");
        assertEquals("Il Blog di Anna", savedBlog.blogName);
        // The blog's link must arrive both as the intent's data and inside the serialized blog.
        assertEquals(savedBlog.link, next.getDataString());

        Screens.menu(host, postRow, R.id.iv_option, "Rimuovi da Leggi dopo");
        // The article's row must vanish before the blog row is fetched again, so the view used for
        // the next menu is one still shown.
        host.waitUntil("the article to go", Screens.WAIT, () -> Screens.row(activity, R.id.programmi_audio_preferiti_list, postTitle) == null);
        blogRow = Screens.row(activity, R.id.programmi_audio_preferiti_list, "La sveglia delle cinque");
        // The parent is taken while the blog row exists, as waitEmpty needs the list once no row
        // is left.
        View list = (View) blogRow.getParent();
        Screens.menu(host, blogRow, R.id.iv_option, "Rimuovi da Leggi dopo");
        Screens.waitEmpty(host, list);
        // Besides the empty view, the stored read-later list, read with false, must also be empty.
        assertTrue(ReadLaterManagerUtils.getListOfReadLater(activity, false).isEmpty());
        preferiti.pause().stop().destroy();
    }
}
