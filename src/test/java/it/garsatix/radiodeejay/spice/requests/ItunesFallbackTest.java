/*
 * Builds a chart from JSON with four songs and puts an advert row in front of them. Song 1 lacks a
 * preview, song 2 an artist, song 3 both, and song 4 neither. FiftySongsMissingArtistRequest then
 * fills the gaps from iTunes answers served by the garsatix.server host, with previews under its
 * anteprime folder. ItunesStreamingUrlRequest is also checked on its own: lookup by id, lookup by
 * title and artist, and no match.
 */
package it.garsatix.radiodeejay.spice.requests;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;

import it.garsatix.radiodeejay.host.AppHost;
import it.garsatix.radiodeejay.host.AppTestRunner;
import it.garsatix.radiodeejay.models.adv.LayoutType;
import it.garsatix.radiodeejay.models.garsatix.GarsatixTrack;
import it.garsatix.radiodeejay.models.garsatix.responses.GarsatixChartResponse;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The iTunes fallback for a song with no artist or no preview (FiftySongsMissingArtistRequest,
 * ItunesStreamingUrlRequest).
 */
@RunWith(AppTestRunner.class)
public class ItunesFallbackTest {

    @Rule
    public final AppHost host = new AppHost();

    @Test
    public void iTunesGivesWhatASongLacksAndNothingElse() throws Exception {
        // Base on which every expected preview URL is built.
        String previews = System.getProperty("garsatix.server") + "/media/audio/anteprime/";
        GarsatixChartResponse chart = new Gson().fromJson("{\"tracks\": ["
                + "{\"name\": \"Strade Bagnate\", \"track_itunes_id\": \"900002\", \"track_audio_file\": \"\", \"personas\": [{\"name\": \"Giulia Serra\"}]},"
                + "{\"name\": \"Notte a Milano\", \"track_itunes_id\": \"\", \"track_audio_file\": \"mine.mp3\", \"personas\": []},"
                + "{\"name\": \"Canzone che non esiste\", \"track_itunes_id\": \"\", \"track_audio_file\": \"\"},"
                + "{\"name\": \"Cuore Elettrico\", \"track_itunes_id\": \"900002\", \"track_audio_file\": \"mine.mp3\", \"personas\": [{\"name\": \"Altri\"}]}"
                + "]}", GarsatixChartResponse.class);
        // The advert row at index 0 shifts the songs to indexes 1 to 4, and the row itself must
        // pass through untouched.
        chart.tracks.add(0, GarsatixTrack.newInstance("<div/>", LayoutType.MASTHEAD));

        List<GarsatixTrack> tracks = new FiftySongsMissingArtistRequest(chart).loadDataFromNetwork().tracks;
        // no preview: iTunes' by the song's id, the artist kept
        assertEquals(previews + "b02.mp3", tracks.get(1).trackAudioFile);
        assertEquals("Giulia Serra", tracks.get(1).getPersonasAsString());
        // no artist: iTunes' by searching the title, the audio kept
        assertEquals("Marco Vento", tracks.get(2).getPersonasAsString());
        assertEquals("mine.mp3", tracks.get(2).trackAudioFile);
        // unknown to iTunes, or lacking nothing: as they were
        assertEquals("", tracks.get(3).trackAudioFile);
        assertEquals("", tracks.get(3).getPersonasAsString());
        // Song 4 already has both fields, so its own values are kept, even though its id 900002 is
        // the same one that gave song 1 its preview.
        assertEquals("Altri", tracks.get(4).getPersonasAsString());
        assertEquals("mine.mp3", tracks.get(4).trackAudioFile);
        assertEquals("<div/>", tracks.get(0).htmlAdv);
        assertEquals("", tracks.get(0).trackAudioFile);

        // a song to preview: by id, by artist and title, or nothing
        assertEquals(previews + "b01.mp3", new ItunesStreamingUrlRequest("900001", "?", "?").loadDataFromNetwork().streamingUrl);
        // A null id makes the lookup use title and artist; on the next line an empty id with a
        // title and artist that do not match gives an empty URL, not null.
        assertEquals(previews + "b04.mp3", new ItunesStreamingUrlRequest(null, "Cuore Elettrico", "Le Onde Corte").loadDataFromNetwork().streamingUrl);
        assertEquals("", new ItunesStreamingUrlRequest("", "Cuore Elettrico", "Giulia Serra").loadDataFromNetwork().streamingUrl);
    }
}
