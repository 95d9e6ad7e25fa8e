package it.garsatix.radiodeejay.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.squareup.otto.Subscribe;

import it.garsatix.radiodeejay.R;
import it.garsatix.radiodeejay.bus.GarsatixBusProvider;
import it.garsatix.radiodeejay.host.AppHost;
import it.garsatix.radiodeejay.host.AppTestRunner;
import it.garsatix.radiodeejay.models.dialog.OptionItemType;
import it.garsatix.radiodeejay.models.garsatix.SongDetail;
import it.garsatix.radiodeejay.models.player.PlayInfo;
import it.garsatix.radiodeejay.player.MediaPlayerState;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * E3 song detail (cover, lyrics, copyright footer, menu), E4 preview and E5 buy, on the server
 * stand-in's songs.
 */
@RunWith(AppTestRunner.class)
public class SongDetailActivityTest {

    /**
     * The server stand-in the app was pointed at
     */
    private static final String SERVER = System.getProperty("garsatix.server");

    @Rule
    public final AppHost host = new AppHost();

    /**
     * JUnit makes a new instance for each test, so this starts null in every test and only holds
     * events posted during that test; the wait conditions check for null first.
     */
    private PlayInfo lastInfo;

    /**
     * Otto calls this for each PlayInfo posted while registered. Only the newest is kept, so a
     * wait sees the current player state, not the sequence of states.
     */
    @Subscribe
    public void onInfo(PlayInfo info) {
        lastInfo = info;
    }

    @Before
    public void listen() {
        // Registering before the activity is built means events posted during setup are already
        // caught.
        GarsatixBusProvider.getBus().register(this);
    }

    @After
    public void stopListening() {
        // Without this, the bus would keep delivering to the finished test's instance.
        GarsatixBusProvider.getBus().unregister(this);
    }

    private static Intent songIntent(SongDetail song) {
        // The screen reads the song from key_song_detail; the sender section and subsection are
        // always Musica and 50 Songs here.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SongDetailActivity.class);
        intent.putExtra("key_song_detail", song);
        intent.putExtra("key_sender_section", "Musica");
        intent.putExtra("key_sender_subsection", "50 Songs");
        return intent;
    }

    private ActivityController<SongDetailActivity> open(SongDetail song) throws Exception {
        ActivityController<SongDetailActivity> controller = Robolectric.buildActivity(SongDetailActivity.class, songIntent(song)).setup();
        TextView lyric = (TextView) controller.get().findViewById(R.id.sing_lyric);
        // Lyrics arrive asynchronously, so each test may read the lyrics, footer and menu as soon
        // as open returns. The wait also ends for songs without lyrics, because the no-lyrics
        // label fills the same view.
        host.waitUntil("the lyrics", Duration.ofSeconds(20), () -> lyric.getText().length() > 0);
        return controller;
    }

    /**
     * Opens the ⋮ menu of the song
     */
    private static PopupMenu menu(SongDetailActivity activity) {
        // ShadowPopupMenu returns the popup shown last, so the click must come first; each call
        // reopens the menu and returns the new popup.
        activity.findViewById(R.id.iv_options).performClick();
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    private static void pick(PopupMenu menu, OptionItemType type) {
        // The listener is invoked directly with the item found by OptionItemType.typeId, rather
        // than by clicking a row of the shown menu.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(OptionItemType.typeId(type)));
    }

    @Test
    public void showsTheLyricsWithTheFooterAndTheMenuSharesThemAndCopiesTheLink() throws Exception {
        // This preview URL is what COPY_LINK is expected to put on the clipboard further down.
        String preview = SERVER + "/media/audio/anteprime/b09.mp3";
        SongDetailActivity activity = open(SongDetail.newInstance("Mille Colori", "Elena Sole, Dj Nebbia", preview,
                "itunes:900009##SEPARATOR##Mille Colori##SEPARATOR##Elena Sole, Dj Nebbia", null, "7009")).get();

        assertEquals("Mille Colori", ((TextView) activity.findViewById(R.id.song_title)).getText().toString());
        assertEquals("Elena Sole, Dj Nebbia", ((TextView) activity.findViewById(R.id.song_artist)).getText().toString());
        String lyric = ((TextView) activity.findViewById(R.id.sing_lyric)).getText().toString();
        // The text must hold no literal backslash and must split into exactly four lines, so any
        // escapes in the fetched lyrics must already be resolved into real line breaks.
        assertFalse(lyric, lyric.contains("\\"));
        String[] lines = lyric.split("\n");
        assertEquals(4, lines.length);
        // trim() lets lines carry surrounding whitespace without failing the comparison.
        assertEquals("Mille colori sulla pista", lines[0].trim());
        assertEquals("fino all'alba da ballare", lines[3].trim());

        // the copyright footer is the stand-in's page, and its links open the in-app browser
        WebView footer = (WebView) activity.findViewById(R.id.sing_ring_webview);
        // The shadow exposes the last URL loaded and the WebViewClient the activity set.
        ShadowWebView shadowFooter = Shadow.extract(footer);
        assertEquals(View.VISIBLE, footer.getVisibility());
        String page = shadowFooter.getLastLoadedUrl();
        assertTrue(page, page.startsWith(SERVER + "/"));
        // The footer page is fetched directly from the server; its text joins the two artists with
        // "feat." rather than with the comma used in the song's artist field.
        try (InputStream in = new URL(page).openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("Mille Colori - Elena Sole feat. Dj Nebbia"));
        }
        String link = SERVER + "/www.music-portal.example/licenza/";
        // Returning true means the web view does not navigate itself. The client starts
        // WebViewDetailActivity with the link under KEY_URL instead, and getNextStartedActivity
        // takes that intent off the shadow's queue.
        assertTrue(shadowFooter.getWebViewClient().shouldOverrideUrlLoading(footer, link));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewDetailActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals(link, browser.getStringExtra(WebViewDetailActivity.KEY_URL));

        pick(menu(activity), OptionItemType.SHARE_SONG_LYRICS);
        // Sharing goes through a chooser, so the actual share intent is the one carried as
        // EXTRA_INTENT; its text keeps the lyric lines separated by \n.
        Intent shared = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String text = shared.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("Mille colori sulla pista\nalza le mani, non pensare"));

        pick(menu(activity), OptionItemType.COPY_LINK);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(preview, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        pick(menu(activity), OptionItemType.SHARE_FACEBOOK);
        assertEquals("com.facebook.FacebookActivity", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void lyricsAreSearchedByTitleAndTakenOnlyForTheSameArtist() throws Exception {
        // The preview is empty and the other fields are null, so the lyrics are looked up by the
        // title. Here the artist matches, so they are shown and the menu offers to share them.
        SongDetailActivity found = open(SongDetail.newInstance("Cuore Elettrico", "Le Onde Corte", "", null, null, null)).get();
        assertTrue(((TextView) found.findViewById(R.id.sing_lyric)).getText().toString().startsWith("Cuore elettrico, batte a tempo"));
        assertNotNull(menu(found).getMenu().findItem(OptionItemType.typeId(OptionItemType.SHARE_SONG_LYRICS)));

        // Same title, different artist: the lyrics found are not taken. The view shows
        // lbl_no_lyrics, the footer is GONE, and the menu drops the share entry but keeps buy.
        SongDetailActivity other = open(SongDetail.newInstance("Cuore Elettrico", "Giulia Serra", "", null, null, null)).get();
        assertEquals(other.getString(R.string.lbl_no_lyrics), ((TextView) other.findViewById(R.id.sing_lyric)).getText().toString());
        assertEquals(View.GONE, other.findViewById(R.id.sing_ring_webview).getVisibility());
        PopupMenu menu = menu(other);
        assertNull(menu.getMenu().findItem(OptionItemType.typeId(OptionItemType.SHARE_SONG_LYRICS)));
        assertNotNull(menu.getMenu().findItem(OptionItemType.typeId(OptionItemType.BUY_SONG)));
    }

    @Test
    public void aRotationKeepsOneMastheadAndOneRectangle() throws Exception {
        ActivityController<SongDetailActivity> controller = open(SongDetail.newInstance("Cuore Elettrico", "Le Onde Corte", "", null, null, null));
        // Both ad fragments must be present before the rotation, so the count after recreate is
        // compared against a complete first layout.
        host.waitUntil("the ads", Duration.ofSeconds(10), () -> ads(controller.get()) == 2);
        // recreate() replaces the activity, so the lyric view is looked up again on
        // controller.get().
        controller.recreate();
        TextView lyric = (TextView) controller.get().findViewById(R.id.sing_lyric);
        // The wait accepts two or more ads so that a fragment left over from the old instance ends
        // the wait and then fails the exact check below, instead of timing out.
        host.waitUntil("the lyrics again", Duration.ofSeconds(20), () -> lyric.getText().length() > 0 && ads(controller.get()) >= 2);
        assertEquals(2, ads(controller.get()));
    }

    /**
     * The ad fragments of the screen and of its song
     */
    private static int ads(SongDetailActivity activity) {
        // The list is copied because the child fragments of the fragment in content_frame are
        // added to it.
        List<Fragment> all = new ArrayList<>(activity.getSupportFragmentManager().getFragments());
        Fragment song = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (song != null && song.getChildFragmentManager().getFragments() != null) {
            all.addAll(song.getChildFragmentManager().getFragments());
        }
        int ads = 0;
        for (Fragment f : all) {
            // Fragments count by their simple class name starting with "DetailAdv"; null entries
            // in the list are skipped.
            ads += f != null && f.getClass().getSimpleName().startsWith("DetailAdv") ? 1 : 0;
        }
        return ads;
    }

    @Test
    public void playPlaysThePreviewFoundOnItunesAndASecondTapPauses() throws Exception {
        // No preview is given, so the play tap has to find one. The server is expected to yield
        // b12.mp3 for this song.
        SongDetailActivity activity = open(SongDetail.newInstance("Ultima Estate", "Marco Vento", "", null, null, null)).get();
        ImageView play = (ImageView) activity.findViewById(R.id.play_btn);
        play.performClick();
        // The wait requires both type MUSIC and state PLAY, because other PlayInfo events may be
        // posted first.
        host.waitUntil("the preview playing", Duration.ofSeconds(20),
                () -> lastInfo != null && lastInfo.type == PlayInfo.PlayInfoType.MUSIC && lastInfo.mediaPlayerState == MediaPlayerState.PLAY);
        assertEquals(SERVER + "/media/audio/anteprime/b12.mp3", lastInfo.urls[0]);
        // getCreatedFromResId names the resource the button's drawable came from: pause_dark while
        // the preview plays, play_dark once it is paused.
        assertEquals(R.drawable.pause_dark, shadowOf(play.getDrawable()).getCreatedFromResId());

        play.performClick();
        host.waitUntil("the preview paused", Duration.ofSeconds(10), () -> lastInfo.mediaPlayerState == MediaPlayerState.PAUSE);
        assertEquals(R.drawable.play_dark, shadowOf(play.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aGivenPreviewPlaysAsItIsAndASongItunesLacksIsOnlyAnnounced() throws Exception {
        // For a song with no preview found, the play tap only shows the "Brano non disponibile"
        // toast. lastInfo must then be null or of another type, since it only holds this test's
        // events.
        SongDetailActivity unknown = open(SongDetail.newInstance("Canzone Ignota", "Nessuno", "", null, null, null)).get();
        unknown.findViewById(R.id.play_btn).performClick();
        host.waitUntil("the toast", Duration.ofSeconds(20), () -> ShadowToast.getLatestToast() != null);
        assertEquals("Brano non disponibile", ShadowToast.getTextOfLatestToast());
        assertTrue(lastInfo == null || lastInfo.type != PlayInfo.PlayInfoType.MUSIC);

        String preview = SERVER + "/media/audio/anteprime/b03.mp3";
        // A preview passed in the song is played unchanged, as urls[0] shows.
        SongDetailActivity given = open(SongDetail.newInstance("Notte a Milano", "Marco Vento", preview, null, null, "7003")).get();
        given.findViewById(R.id.play_btn).performClick();
        host.waitUntil("the preview playing", Duration.ofSeconds(20),
                () -> lastInfo != null && lastInfo.type == PlayInfo.PlayInfoType.MUSIC && lastInfo.mediaPlayerState == MediaPlayerState.PLAY);
        assertEquals(preview, lastInfo.urls[0]);
    }

    @Test
    public void buyOpensAPlayStoreSearchFromTheMenuAndFromTheFullPlayer() throws Exception {
        String preview = SERVER + "/media/audio/anteprime/b03.mp3";
        SongDetailActivity activity = open(SongDetail.newInstance("Notte a Milano", "Marco Vento", preview, null, null, "7003")).get();
        pick(menu(activity), OptionItemType.BUY_SONG);
        Intent buy = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, buy.getAction());
        // The market search puts the artist before the title, with spaces as %20, and adds
        // c=music. For example, Marco Vento and Notte a Milano give
        // q=Marco%20Vento%20Notte%20a%20Milano.
        assertEquals("market://search?q=Marco%20Vento%20Notte%20a%20Milano&c=music", buy.getDataString());

        activity.findViewById(R.id.play_btn).performClick();
        host.waitUntil("the preview playing", Duration.ofSeconds(20),
                () -> lastInfo != null && lastInfo.type == PlayInfo.PlayInfoType.MUSIC && lastInfo.mediaPlayerState == MediaPlayerState.PLAY);
        // The full player is built on its own while the preview plays. It must show the playing
        // song's title, and its buy button must start the same market URI as the menu entry.
        ExpandedPlayerActivity player = Robolectric.buildActivity(ExpandedPlayerActivity.class).setup().get();
        TextView title = (TextView) player.findViewById(R.id.player_title);
        host.waitUntil("the song in the full player", Duration.ofSeconds(10), () -> "Notte a Milano".contentEquals(title.getText()));
        player.findViewById(R.id.buy).performClick();
        assertEquals(buy.getDataString(), shadowOf(player).getNextStartedActivity().getDataString());
    }
}
