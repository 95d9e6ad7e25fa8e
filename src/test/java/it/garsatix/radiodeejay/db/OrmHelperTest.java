/*
 * Checks the favourites store reached through GarsatixApplication.getOrmHelper(). The first test
 * covers favourite programs, which are keyed by id and refuse duplicates. The second test covers
 * favourite audios, whose reloaded copy lives beside the plain one under a prefixed id. It also
 * covers FavDetailProgramRequest, which reads both kinds back for a program menu, and removal of a
 * reloaded audio, which takes its downloaded file along.
 */
package it.garsatix.radiodeejay.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import it.garsatix.radiodeejay.GarsatixApplication;
import it.garsatix.radiodeejay.host.AppHost;
import it.garsatix.radiodeejay.host.AppTestRunner;
import it.garsatix.radiodeejay.models.adv.LayoutType;
import it.garsatix.radiodeejay.models.garsatix.FavAudio;
import it.garsatix.radiodeejay.models.garsatix.FavProgram;
import it.garsatix.radiodeejay.models.garsatix.FavProgramDetail;
import it.garsatix.radiodeejay.models.garsatix.responses.GarsatixProgramDetailResponse;
import it.garsatix.radiodeejay.spice.requests.FavDetailProgramRequest;
import it.garsatix.radiodeejay.utils.Utilities;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The rules the favourites and the listen-later list rest on: one row per program, reloaded
 * episodes kept apart under the RLDD_ prefix, and removal taking the downloaded file along.
 */
@RunWith(AppTestRunner.class)
public class OrmHelperTest {

    /**
     * The exact counts asserted below (two programs then one, two audios) hold only if the store
     * is empty when each test starts.
     */
    @Rule
    public final AppHost host = new AppHost();

    /**
     * Both layout types are built from the same id, so a podcast and a reloaded entry for "r101"
     * differ only in type until the reloaded add rewrites its id. The nested program id "101" is
     * what the reloaded entry must later carry back.
     */
    private static FavAudio audio(String id, LayoutType type) {
        GarsatixProgramDetailResponse program = new GarsatixProgramDetailResponse();
        program.id = "101";
        program.title = "Sveglia Garsatix";
        return FavAudio.newInstance(id, "Sveglia Garsatix", "Puntata " + id,
                System.getProperty("garsatix.server") + "/media/audio/reloaded/" + id + ".mp3", "", new Date(), program, type);
    }

    @Test
    public void aProgramIsAFavouriteOnceUntilRemoved() {
        OrmHelper orm = GarsatixApplication.getOrmHelper();
        HashMap<String, String> images = new HashMap<>();
        images.put("medium", "m.png");
        assertTrue(orm.addFavProgram(FavProgram.newInstance("101", "Sveglia Garsatix", images, "u")));
        // The second add with an id already stored returns false and adds no row, which is why the
        // count below is 2 and not 3.
        assertFalse(orm.addFavProgram(FavProgram.newInstance("101", "Sveglia Garsatix", images, "u")));
        assertTrue(orm.addFavProgram(FavProgram.newInstance("102", "Mattina in Onda", images, "u")));
        assertEquals(2, orm.getFavPrograms().size());
        FavProgram stored = orm.getFavProgramById("101");
        assertEquals("m.png", stored.images.get("medium"));
        // An empty id matches no program and yields null rather than throwing.
        assertNull(orm.getFavProgramById(""));

        assertTrue(orm.removeFavProgram(stored));
        assertNull(orm.getFavProgramById("101"));
        assertEquals(1, orm.getFavPrograms().size());
    }

    @Test
    public void reloadedEpisodesAreKeptApartUnderTheirPrefix() throws Exception {
        OrmHelper orm = GarsatixApplication.getOrmHelper();
        assertTrue(orm.addFavAudio(audio("r101", LayoutType.REAL_AUDIO_PODCAST)));
        FavAudio reloaded = audio("r101", LayoutType.REAL_AUDIO_RELOADED);
        // addFavAudioReloded changes the passed object's own id to "RLDD_r101", so the two rows do
        // not collide even though both were built with "r101".
        assertTrue(orm.addFavAudioReloded(reloaded));
        assertEquals("RLDD_r101", reloaded.id);
        assertEquals(2, orm.getFavAudios().size());
        assertEquals(LayoutType.REAL_AUDIO_PODCAST, orm.getFavAudioById("r101").audioLayoutType);
        // Both getters take the plain id; only the reloaded getter finds the prefixed row.
        assertEquals(LayoutType.REAL_AUDIO_RELOADED, orm.getFavAudioReloadedById("r101").audioLayoutType);
        assertEquals("101", orm.getFavAudioReloadedById("r101").garsatixProgramDetailResponse.id);

        // what the program menus ask: is the program a favourite, is its reloaded episode saved
        orm.addFavProgram(FavProgram.newInstance("101", "Sveglia Garsatix", new HashMap<String, String>(), "u"));
        // The request's result pairs the favourite program for "101" with the reloaded audio for
        // "r101", each as stored.
        FavProgramDetail detail = new FavDetailProgramRequest("101", "r101").loadDataFromNetwork();
        assertEquals("101", detail.favProgram.id);
        assertEquals("RLDD_r101", detail.reloadedProgram.id);
        // An unknown program with an empty audio id gives two null fields, not an error.
        detail = new FavDetailProgramRequest("102", "").loadDataFromNetwork();
        assertNull(detail.favProgram);
        assertNull(detail.reloadedProgram);

        // removing the reloaded one deletes its downloaded copy and leaves the podcast
        FavAudio stored = orm.getFavAudioReloadedById("r101");
        // The local path is built from the stored entry's file URL. This is the file that
        // removeFavAudio must delete.
        File copy = new File(GarsatixApplication.getInstance().getLocalFilePath(Utilities.getLocalFileNameEncoded(stored.file)));
        // Writing three bytes makes the file exist first, so the exists check after removal proves
        // a deletion.
        Files.write(copy.toPath(), new byte[]{1, 2, 3});
        assertTrue(orm.removeFavAudio(stored));
        assertFalse(copy.exists());
        assertNull(orm.getFavAudioReloadedById("r101"));
        // Removing the reloaded row leaves the podcast row under the plain id.
        assertEquals("r101", orm.getFavAudioById("r101").id);

        // The update changes only the layout type of the plain-id row; the third argument is
        // passed as null here.
        assertTrue(orm.updateFavAudioById("r101", LayoutType.REAL_AUDIO, null));
        assertEquals(LayoutType.REAL_AUDIO, orm.getFavAudioById("r101").audioLayoutType);
    }
}
