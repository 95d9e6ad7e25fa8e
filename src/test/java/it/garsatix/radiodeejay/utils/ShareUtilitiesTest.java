/*
 * Tests ShareUtilities through the share popup of PostDetailActivity and through sharePost
 * directly. install registers share activities in the shadow PackageManager so that the chat and
 * mail channels find an app to hand off to. pick opens the share popup, clicks the entry with the
 * given title, and returns the activity that entry started, or null. The first test loads article
 * 1001 and checks each entry's intent against the post's title and link. The second, with no apps
 * installed and an empty link, checks that each channel falls back to the chooser with the radio's
 * own link.
 */
package it.garsatix.radiodeejay.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.PopupMenu;

import it.garsatix.radiodeejay.R;
import it.garsatix.radiodeejay.activities.PostDetailActivity;
import it.garsatix.radiodeejay.host.AppHost;
import it.garsatix.radiodeejay.host.AppTestRunner;
import it.garsatix.radiodeejay.models.dialog.OptionItemType;
import it.garsatix.radiodeejay.models.garsatix.GarsatixPost;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * G5: each share entry of an option menu gives its Intent, or the clipboard; then the channels'
 * fallbacks when the app for them is missing, and the radio's site when there is no link.
 */
@RunWith(AppTestRunner.class)
public class ShareUtilitiesTest {

    @Rule
    public final AppHost host = new AppHost();

    private static void install(String pkg, String action, String scheme) {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // The activity is named pkg.Share; its filter takes the given action in the DEFAULT
        // category.
        ComponentName component = new ComponentName(pkg, pkg + ".Share");
        pm.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // With a scheme the filter matches that URI scheme, such as mailto for SENDTO; without one
        // it matches the text/plain type that SEND uses, and the checked exception is rethrown
        // unchecked.
        if (scheme != null) {
            filter.addDataScheme(scheme);
        } else {
            try {
                filter.addDataType("text/plain");
            } catch (IntentFilter.MalformedMimeTypeException e) {
                throw new IllegalStateException(e);
            }
        }
        pm.addIntentFilterForActivity(component, filter);
    }

    private static Intent pick(AppHost host, ActivityController<PostDetailActivity> controller, String entry) throws Exception {
        // The latest popup stays from earlier picks, so the wait is for a different instance than
        // the one seen before the click.
        PopupMenu before = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(controller.get()).clickMenuItem(R.id.action_share);
        host.waitUntil("the menu", Duration.ofSeconds(30), () -> ShadowPopupMenu.getLatestPopupMenu() != before);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            // Entries are matched by their whole shown title; if nothing matches, nothing is
            // clicked.
            if (popup.getMenu().getItem(i).getTitle().toString().equals(entry)) {
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(i));
            }
        }
        // Gives null when the entry started no activity, as with copying the link.
        return shadowOf(controller.get()).getNextStartedActivity();
    }

    @Test
    public void eachEntryOfAnArticlesMenuGivesItsIntent() throws Exception {
        // With these two installed, the chat and mail entries go straight to their apps instead of
        // falling back.
        install("com.whatsapp", Intent.ACTION_SEND, null);
        install("com.example.mail", Intent.ACTION_SENDTO, "mailto");
        Intent article = new Intent(RuntimeEnvironment.getApplication(), PostDetailActivity.class).putExtra(PostDetailActivity.KEY_POST_ID, "1001");
        ActivityController<PostDetailActivity> controller = Robolectric.buildActivity(PostDetailActivity.class, article).setup();
        // The article loads asynchronously, so the test waits for mPost before reading its title
        // and link.
        host.waitUntil("the article", Duration.ofSeconds(60), () -> controller.get().mPost != null);
        GarsatixPost post = controller.get().mPost;
        // The shared text is the title, a newline, then the link.
        String text = post.title + "\n" + post.getLinkUrl();

        Intent sheet = pick(host, controller, "Condividi");
        // The generic entry wraps an ACTION_SEND intent in a chooser.
        assertEquals(Intent.ACTION_CHOOSER, sheet.getAction());
        Intent send = sheet.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(text, send.getStringExtra(Intent.EXTRA_TEXT));

        Intent whatsapp = pick(host, controller, "WhatsApp");
        // The chat entry targets the installed package directly, with the same text.
        assertEquals("com.whatsapp", whatsapp.getPackage());
        assertEquals(text, whatsapp.getStringExtra(Intent.EXTRA_TEXT));

        Intent mail = pick(host, controller, "Email");
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // Mail uses a mailto: URI with no address and puts the title in the subject.
        assertEquals("mailto:", mail.getDataString());
        assertEquals(post.title, mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // the Facebook dialog, as a web feed dialog since no Facebook app is installed
        Intent facebook = pick(host, controller, "Condividi su Facebook");
        assertEquals("com.facebook.FacebookActivity", facebook.getComponent().getClassName());
        // The dialog's arguments carry the post's link under "link" and its title under "name".
        Bundle feed = facebook.getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS").getBundle("params");
        assertEquals(post.getLinkUrl(), feed.getString("link"));
        assertEquals(post.title, feed.getString("name"));

        // without the Messenger app, the share sheet
        Intent messenger = pick(host, controller, "Invia con Messenger");
        assertEquals(Intent.ACTION_CHOOSER, messenger.getAction());

        // Copying starts no activity; the link becomes the first item of the clipboard's primary
        // clip.
        assertNull(pick(host, controller, "Copia link"));
        ClipboardManager clipboard = (ClipboardManager) controller.get().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(post.getLinkUrl(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        controller.pause().stop().destroy();
    }

    @Test
    public void withoutTheirAppsTheChannelsOpenTheShareSheet() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // None of these apps is installed here, so each channel opens the chooser around an
        // untargeted SEND.
        for (OptionItemType type : new OptionItemType[]{OptionItemType.WHATSAPP, OptionItemType.EMAIL, OptionItemType.SHARE_SMS}) {
            ShareUtilities.sharePost(activity, "Titolo", "", type);
            Intent sheet = shadowOf(activity).getNextStartedActivity();
            assertEquals(type.name(), Intent.ACTION_CHOOSER, sheet.getAction());
            Intent send = sheet.getParcelableExtra(Intent.EXTRA_INTENT);
            assertNull(send.getPackage());
            // An empty link is replaced by the radio_link string resource.
            assertEquals("Titolo\n" + activity.getString(R.string.radio_link), send.getStringExtra(Intent.EXTRA_TEXT));
        }
    }
}
