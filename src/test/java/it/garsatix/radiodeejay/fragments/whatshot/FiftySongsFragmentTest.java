/*
 * Tests the top 50 chart in two places: the main activity opened on What's Hot with its FIFTYSONGS
 * page, and MusicaActivity. In both, chart waits up to 30 s for the list to be shown with more
 * than one row, since row 0 is an advert. The first test checks the first song row's texts, the
 * extras of the detail intent a tap starts, and the share and buy choices of its options menu. The
 * second checks that a tap on the advert starts nothing and that a song the chart gives without an
 * artist shows one later.
 */
package it.garsatix.radiodeejay.fragments.whatshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;

import it.garsatix.radiodeejay.R;
import it.garsatix.radiodeejay.activities.FirstLevelActivity;
import it.garsatix.radiodeejay.activities.MusicaActivity;
import it.garsatix.radiodeejay.activities.SongDetailActivity;
import it.garsatix.radiodeejay.host.AppHost;
import it.garsatix.radiodeejay.host.AppTestRunner;
import it.garsatix.radiodeejay.models.dialog.OptionItemType;
import it.garsatix.radiodeejay.models.garsatix.SongDetail;
import it.garsatix.radiodeejay.utils.FragmentResolver;

import java.time.Duration;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * E1: the top 50 chart, in What's Hot and in the music section.
 */
@RunWith(AppTestRunner.class)
public class FiftySongsFragmentTest {

    @Rule
    public final AppHost host = new AppHost();

    /**
     * Looks the list up inside the condition each time, since it may not exist yet; more than one
     * child means at least one song besides the advert.
     */
    private ListView chart(Activity activity) throws Exception {
        host.waitUntil("the chart", Duration.ofSeconds(30), () -> {
            ListView list = (ListView) activity.findViewById(R.id.fifty_song_list);
            return list != null && list.isShown() && list.getChildCount() > 1;
        });
        return (ListView) activity.findViewById(R.id.fifty_song_list);
    }

    /**
     * Takes the most recent popup, so each call must follow the options click that opened the
     * menu; the test clicks options again before each choice.
     */
    private static void pick(OptionItemType type) {
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(OptionItemType.typeId(type)));
    }

    @Test
    public void whatsHotChartOpensASongAndItsMenuSharesAndBuys() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FirstLevelActivity.class);
        // writeToIntent picks the section the activity opens; selected_page is the ordinal of the
        // page inside What's Hot.
        FragmentResolver.Type.writeToIntent(intent, FragmentResolver.Type.WHATS_HOT);
        intent.putExtra("selected_page", WhatsHotFragment.SelectedPage.FIFTYSONGS.ordinal());
        FirstLevelActivity activity = Robolectric.buildActivity(FirstLevelActivity.class, intent).setup().get();
        ListView list = chart(activity);

        // row 0 is the masthead advert, the songs follow in chart order
        View first = list.getChildAt(1);
        List<String> texts = AppHost.visibleTexts(first);
        // A row shows rank, title in upper case and the artists as given.
        assertEquals(List.of("1", "MILLE COLORI", "Elena Sole, Dj Nebbia"), texts);

        list.performItemClick(first, 1, 0);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(SongDetailActivity.class.getName(), detail.getComponent().getClassName());
        SongDetail song = (SongDetail) detail.getSerializableExtra("key_song_detail");
        assertEquals("Mille Colori", song.title);
        assertEquals("Elena Sole, Dj Nebbia", song.artist);
        assertEquals("7009", song.singRingId);
        assertTrue(song.mediaUrl, song.mediaUrl.endsWith("/media/audio/anteprime/b09.mp3"));
        // The sender extras name the music section and the 50 Songs subsection, even though the
        // chart was opened from What's Hot.
        assertEquals("Musica", detail.getStringExtra("key_sender_section"));
        assertEquals("50 Songs", detail.getStringExtra("key_sender_subsection"));

        first.findViewById(R.id.iv_options).performClick();
        pick(OptionItemType.SHARE_SMS);
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Mille Colori"));
        first.findViewById(R.id.iv_options).performClick();
        pick(OptionItemType.BUY_SONG);
        // The buy link has artist then title as the query, encoded with spaces as %20 and the
        // comma as %2C, plus c=music.
        assertEquals("market://search?q=Elena%20Sole%2C%20Dj%20Nebbia%20Mille%20Colori&c=music",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void musicChartIgnoresATapOnTheAdvertAndCompletesAMissingArtistFromItunes() throws Exception {
        MusicaActivity activity = Robolectric.buildActivity(MusicaActivity.class).setup().get();
        ListView list = chart(activity);

        // Position 0 is the advert row; null means the tap started no activity.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // the chart gives no artist for its 9th song: it comes from iTunes
        host.waitUntil("the artist from iTunes", Duration.ofSeconds(20),
                () -> AppHost.visibleTexts(list.getAdapter().getView(9, null, list)).equals(List.of("9", "ULTIMA ESTATE", "Marco Vento")));
    }
}
