/*
 * Drives the listen-later download queue through GarsatixApplication and OrmHelper and checks it
 * in two ways. One is the BackgroundDownloaderService intents the app has started that the AppHost
 * has not run yet. The other is the app's own answers about which file is downloading and which
 * are saved locally. Each test adds FavAudio rows through the ORM, flips setSaveListenLater, then
 * waits on the host until the download state moves on. The successes field is changed only by the
 * listener installed in the first test.
 */
package it.garsatix.radiodeejay.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import it.garsatix.radiodeejay.GarsatixApplication;
import it.garsatix.radiodeejay.db.OrmHelper;
import it.garsatix.radiodeejay.host.AppHost;
import it.garsatix.radiodeejay.host.AppTestRunner;
import it.garsatix.radiodeejay.models.adv.LayoutType;
import it.garsatix.radiodeejay.models.garsatix.FavAudio;
import it.garsatix.radiodeejay.models.garsatix.responses.GarsatixProgramDetailResponse;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The download queue of the listen-later list: nothing is downloaded while saving is off, one file
 * at a time when it is on, each saved item once; removed items and a switch turned off leave the
 * queue, and a failed download does not stop it.
 */
@RunWith(AppTestRunner.class)
public class BackgroundDownloaderServiceTest {

    /**
     * Timeout passed to every host.waitUntil call below, so a download that never completes fails
     * the test rather than hanging it.
     */
    private static final Duration WAIT = Duration.ofSeconds(60);

    @Rule
    public final AppHost host = new AppHost();

    private GarsatixApplication app;
    private OrmHelper orm;
    /**
     * Counts onNewDownloadSuccess callbacks; the first test waits for it to reach 2, one for each
     * podcast.
     */
    private int successes;

    @Before
    public void start() {
        app = GarsatixApplication.getInstance();
        orm = GarsatixApplication.getOrmHelper();
    }

    /**
     * Builds a REAL_AUDIO_PODCAST item whose file URL is the garsatix.server base plus path, so
     * the downloader fetches from that server; the id also goes into the title, for example "p1"
     * gives "Puntata p1".
     */
    private static FavAudio podcast(String id, String path) {
        return FavAudio.newInstance(id, "Sveglia Garsatix", "Puntata " + id, System.getProperty("garsatix.server") + path,
                "", new Date(), new GarsatixProgramDetailResponse(), LayoutType.REAL_AUDIO_PODCAST);
    }

    /**
     * The URLs of the downloads the app started and the host has not run yet
     */
    private List<String> startedDownloads() {
        List<String> urls = new ArrayList<>();
        // Keeps the data URI of each started intent whose component is
        // BackgroundDownloaderService; intents for any other service are skipped.
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            if (intent.getComponent().getClassName().equals(BackgroundDownloaderService.class.getName())) {
                urls.add(intent.getDataString());
            }
        }
        return urls;
    }

    @Test
    public void savedItemsAreDownloadedOneAtATimeAndOnceWhenSavingIsOn() throws Exception {
        app.setBackgroundDownloaderListener(new GarsatixApplication.BackgroudDownloadListener() {
            @Override
            public void onDownloadServiceToggled(boolean isOn) {
            }

            @Override
            public void onNewDownloadSuccess() {
                successes++;
            }
        });
        FavAudio first = podcast("p1", "/media/audio/podcast/p1.mp3");
        FavAudio second = podcast("p2", "/media/audio/podcast/p2.mp3");
        orm.addFavAudio(first);
        // With saving off, storing a favourite starts no download.
        assertEquals(Collections.emptyList(), startedDownloads());

        app.setSaveListenLater(true);
        orm.addFavAudio(second);
        // Two items are queued but only the first has a started intent, which is what shows the
        // queue runs one file at a time.
        assertEquals(Collections.singletonList(first.file), startedDownloads());
        assertTrue(app.checkIfCurrentFileInDownload(first));
        // The second item becoming the current download is taken as the sign that the first has
        // finished, which the next line checks.
        host.waitUntil("the first download", WAIT, () -> app.checkIfCurrentFileInDownload(second));
        assertTrue(app.checkIfSavedLocally(first));
        // No item follows the second one, so the success count reaching 2 is the signal that it
        // has finished.
        host.waitUntil("the second download", WAIT, () -> successes == 2);
        assertTrue(app.checkIfSavedLocally(second));

        // saved files are not downloaded again
        app.setSaveListenLater(false);
        // Switching saving back on goes over the list again; both items are already saved locally,
        // so no new intent may appear.
        app.setSaveListenLater(true);
        assertEquals(Collections.emptyList(), startedDownloads());
    }

    @Test
    public void removedItemsLeaveTheQueueAndAFailedDownloadDoesNotStopIt() throws Exception {
        // Expected never to be saved locally below, this item is the failing download that must
        // not stop the queue.
        FavAudio missing = podcast("p0", "/media/audio/podcast/p0.txt");
        FavAudio removed = podcast("p1", "/media/audio/podcast/p1.mp3");
        FavAudio last = podcast("p2", "/media/audio/podcast/p2.mp3");
        app.setSaveListenLater(true);
        orm.addFavAudio(missing);
        orm.addFavAudio(removed);
        orm.addFavAudio(last);
        // Removed while the first item is still the started one, so it must drop out before its
        // turn comes.
        orm.removeFavAudio(removed);
        // Only the first item has been started; the other two wait behind it.
        assertEquals(Collections.singletonList(missing.file), startedDownloads());
        // The last item being saved shows the queue went past the failure and skipped the removed
        // item.
        host.waitUntil("the last download", WAIT, () -> app.checkIfSavedLocally(last));
        assertFalse(app.checkIfSavedLocally(missing));
        assertFalse(app.checkIfSavedLocally(removed));

        // turning saving off empties the queue
        orm.addFavAudio(removed);
        orm.addFavAudio(missing);
        // Saving is switched off with two items queued again; the wait that follows needs removed,
        // added first, to stop being current.
        app.setSaveListenLater(false);
        // After the running download stops, no further intent may be started, and the other queued
        // item never becomes current.
        host.waitUntil("the current download", WAIT, () -> !app.checkIfCurrentFileInDownload(removed));
        assertEquals(Collections.emptyList(), startedDownloads());
        assertFalse(app.checkIfCurrentFileInDownload(missing));
    }
}
