/*
 * Tests the listen-later tab of Preferiti end to end. savePodcasts first stores podcasts through
 * the row menu of the PROGRAMMI top-50 tab, then each test opens PREFERITI on page 0 and works the
 * rows through the Screens helpers. One test taps a row, checks the PlayerService start carrying
 * every saved URL with the tapped index, then removes both. The other turns on the offline switch,
 * compares the downloaded file with the remote bytes, checks that playback uses the local path,
 * and checks that removal deletes the file. Both read the saved FavAudio list back from the ORM
 * helper.
 */
package it.garsatix.radiodeejay.fragments.preferiti;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import it.garsatix.radiodeejay.GarsatixApplication;
import it.garsatix.radiodeejay.R;
import it.garsatix.radiodeejay.activities.FirstLevelActivity;
import it.garsatix.radiodeejay.host.AppHost;
import it.garsatix.radiodeejay.host.AppTestRunner;
import it.garsatix.radiodeejay.models.garsatix.FavAudio;
import it.garsatix.radiodeejay.models.player.PlayInfo;
import it.garsatix.radiodeejay.player.PlayerService;

import it.garsatix.radiodeejay.utils.Utilities;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * G2 and G3: podcasts saved from the top-50's menu are listed in Preferiti, tab Ascolta dopo;
 * tapping one plays the list from it; the offline switch downloads them into the app's files and
 * the rows show it; the menu removes them with their files.
 */
@RunWith(AppTestRunner.class)
public class AscoltaDopoFragmentTest {

    /** Podcasts of weekday programs: the top 50's last seven days hold one at any hour */
    private static final String MEGLIO = "Il meglio della puntata";
    /**
     * Saved after MEGLIO in the first test, which expects its stored FavAudio at index 1 of
     * getFavAudios.
     */
    private static final String OSPITE = "L'ospite in studio";

    @Rule
    public final AppHost host = new AppHost();

    /**
     * Saves the podcasts to listen later from the top-50's menu
     */
    private void savePodcasts(String... titles) throws Exception {
        // Page 1 of PROGRAMMI is the tab holding fifty_song_list; its controller is taken through
        // pause, stop and destroy once every title is saved.
        ActivityController<FirstLevelActivity> programmi = Screens.section("PROGRAMMI", 1);
        for (String title : titles) {
            // Each title is waited for on its own, as the list may still be filling; the menu
            // entry must match "Ascolta dopo" exactly.
            View row = Screens.waitRow(host, programmi.get(), R.id.fifty_song_list, title);
            Screens.menu(host, row, R.id.iv_options, "Ascolta dopo");
        }
        programmi.pause().stop().destroy();
    }

    /**
     * The player's intent that the app started last, if any
     */
    private static PlayInfo startedPlayInfo() {
        Intent intent;
        PlayInfo info = null;
        // Drains the whole queue of started services, so starts from earlier steps don't carry
        // over to a later call. The last PlayerService intent wins, and the result is null if none
        // was started.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(PlayerService.class.getName())) {
                info = (PlayInfo) intent.getSerializableExtra("play_info");
            }
        }
        return info;
    }

    @Test
    public void savedPodcastsArePlayedFromTheTappedOneAndRemoved() throws Exception {
        savePodcasts(MEGLIO, OSPITE);
        ActivityController<FirstLevelActivity> preferiti = Screens.section("PREFERITI", 0);
        FirstLevelActivity activity = preferiti.get();
        // Only MEGLIO's row is waited for; OSPITE is then looked up at once, in the same filled
        // list.
        Screens.waitRow(host, activity, R.id.programmi_audio_preferiti_list, MEGLIO);
        Screens.tap(Screens.row(activity, R.id.programmi_audio_preferiti_list, OSPITE));
        // Tapping the second of two saved rows should give urls.length 2, with urls[urlIndex]
        // equal to the file of the FavAudio at index 1.
        PlayInfo info = startedPlayInfo();
        assertEquals(PlayInfo.PlayInfoType.ASCOLTA_DOPO, info.type);
        assertEquals(2, info.urls.length);
        String ospite = GarsatixApplication.getOrmHelper().getFavAudios().get(1).file;
        assertEquals(ospite, info.urls[info.urlIndex]);

        Screens.menu(host, Screens.row(activity, R.id.programmi_audio_preferiti_list, OSPITE), R.id.iv_option_podcast, "Rimuovi da Ascolta dopo");
        // OSPITE's row must vanish before MEGLIO's row is fetched, so the row used next is one
        // shown after the first removal.
        host.waitUntil("the second to go", Screens.WAIT, () -> Screens.row(activity, R.id.programmi_audio_preferiti_list, OSPITE) == null);
        View row = Screens.row(activity, R.id.programmi_audio_preferiti_list, MEGLIO);
        // The parent is taken while a row still exists, because waitEmpty needs the list view and
        // no row remains to reach it from once it is empty.
        View list = (View) row.getParent();
        Screens.menu(host, row, R.id.iv_option_podcast, "Rimuovi da Ascolta dopo");
        Screens.waitEmpty(host, list);
        assertTrue(GarsatixApplication.getOrmHelper().getFavAudios().isEmpty());
        preferiti.pause().stop().destroy();
    }

    @Test
    public void theOfflineSwitchDownloadsPlaysTheFileAndRemovingDeletesIt() throws Exception {
        savePodcasts(MEGLIO);
        ActivityController<FirstLevelActivity> preferiti = Screens.section("PREFERITI", 0);
        FirstLevelActivity activity = preferiti.get();
        View row = Screens.waitRow(host, activity, R.id.programmi_audio_preferiti_list, MEGLIO);
        // Before the switch, the row shows the downloading drawable and no local file exists.
        assertEquals(R.drawable.downloading, downloadIcon(activity));
        FavAudio saved = GarsatixApplication.getOrmHelper().getFavAudios().get(0);
        // The local name comes from Utilities.getLocalFileNameEncoded applied to the remote URL,
        // placed under the activity's files directory.
        File file = new File(activity.getFilesDir(), Utilities.getLocalFileNameEncoded(saved.file));
        assertFalse(file.exists());

        activity.findViewById(R.id.offlineModeSwitch).performClick();
        // The icon turning to downloaded marks the end of the download. The file must then be
        // non-empty and equal, byte for byte, to what the same URL serves.
        host.waitUntil("the download", Screens.WAIT, () -> downloadIcon(activity) == R.drawable.downloaded);
        assertTrue(file.length() > 0);
        assertArrayEquals(Files.readAllBytes(file.toPath()), new URL(saved.file).openStream().readAllBytes());

        Screens.tap(Screens.row(activity, R.id.programmi_audio_preferiti_list, MEGLIO));
        PlayInfo info = startedPlayInfo();
        // With the file present, the player gets its absolute path instead of the remote URL.
        assertEquals(file.getAbsolutePath(), info.urls[info.urlIndex]);

        Screens.menu(host, Screens.row(activity, R.id.programmi_audio_preferiti_list, MEGLIO), R.id.iv_option_podcast, "Rimuovi da Ascolta dopo");
        // Checked right after the menu pick with no wait, so deletion must already be done by
        // then.
        assertFalse(file.exists());
        preferiti.pause().stop().destroy();
    }

    /**
     * The drawable that the download icon of the first saved row shows
     */
    private static int downloadIcon(FirstLevelActivity activity) {
        View row = Screens.row(activity, R.id.programmi_audio_preferiti_list, MEGLIO);
        // Robolectric's shadow reports which resource id the background drawable was created from;
        // the row is found by MEGLIO's text.
        return shadowOf(row.findViewById(R.id.iv_download).getBackground()).getCreatedFromResId();
    }
}
