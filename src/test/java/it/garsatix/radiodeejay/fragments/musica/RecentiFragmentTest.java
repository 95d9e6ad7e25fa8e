/*
 * Checks the recently played list in the second tab of the music screen. It starts MusicaActivity,
 * turns its pager to page 1 and waits for the list to hold the separator plus at least one song.
 * It then checks that tapping the separator starts nothing, that a song row opens
 * SongDetailActivity with that same song and the Musica/Recenti sender extras, and that the row's
 * buy entry opens a market search for the song.
 */
package it.garsatix.radiodeejay.fragments.musica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;

import it.garsatix.radiodeejay.R;
import it.garsatix.radiodeejay.activities.MusicaActivity;
import it.garsatix.radiodeejay.activities.SongDetailActivity;
import it.garsatix.radiodeejay.host.AppHost;
import it.garsatix.radiodeejay.host.AppTestRunner;
import it.garsatix.radiodeejay.models.dialog.OptionItemType;
import it.garsatix.radiodeejay.models.garsatix.SongDetail;

import java.time.Duration;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * E2: the songs just played, in the music section's second tab.
 */
@RunWith(AppTestRunner.class)
public class RecentiFragmentTest {

    @Rule
    public final AppHost host = new AppHost();

    @Test
    public void recentSongsOpenTheDetailAndTheMenuBuys() throws Exception {
        MusicaActivity activity = Robolectric.buildActivity(MusicaActivity.class).setup().get();
        // The pager is turned only after the tabs show, waiting up to 30 seconds; index 1 is the
        // second tab, as pages count from 0.
        host.waitUntil("the tabs", Duration.ofSeconds(30), () -> activity.findViewById(R.id.tabs).getVisibility() == View.VISIBLE);
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        // More than one child is required: child 0 is the separator, so a count of 1 would leave
        // no song row to tap at index 1.
        host.waitUntil("the songs played", Duration.ofSeconds(20), () -> {
            ListView list = (ListView) activity.findViewById(R.id.recent_song_list);
            return list != null && list.isShown() && list.getChildCount() > 1;
        });
        ListView list = (ListView) activity.findViewById(R.id.recent_song_list);

        // a separator heads the list; tapping it opens nothing
        assertEquals(List.of("APPENA SUONATI"), AppHost.visibleTexts(list.getChildAt(0)));
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The row's texts are read before the click, so the check compares what the row showed
        // with the song in the intent. A song titled "x" by "Y" must show exactly ["X", "Y"], in
        // that order.
        View row = list.getChildAt(1);
        List<String> texts = AppHost.visibleTexts(row);
        list.performItemClick(row, 1, 0);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(SongDetailActivity.class.getName(), detail.getComponent().getClassName());
        SongDetail song = (SongDetail) detail.getSerializableExtra("key_song_detail");
        assertEquals(List.of(song.title.toUpperCase(), song.artist), texts);
        assertEquals("Musica", detail.getStringExtra("key_sender_section"));
        assertEquals("Recenti", detail.getStringExtra("key_sender_subsection"));

        row.findViewById(R.id.iv_options).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's click listener is called directly with the item whose id
        // OptionItemType.typeId gives for BUY_SONG, instead of tapping the popup.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(OptionItemType.typeId(OptionItemType.BUY_SONG)));
        Intent buy = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, buy.getAction());
        // The query is the artist, a space, then the title, passed through Uri.encode, so the
        // space becomes %20; "&c=music" is appended unencoded.
        assertEquals("market://search?q=" + Uri.encode(song.artist + " " + song.title) + "&c=music", buy.getDataString());
    }
}
