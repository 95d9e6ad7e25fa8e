/*
 * Resolves a SingRing id for the song, fetches and decodes its lyric, then adds the adverts
 * through getAdv. Both SingRing calls share one Retrofit client, built again on each run. The
 * title search runs only when the song has no id, and the lyric fetch runs only once an id is
 * known. So when no candidate's artist matches, the request makes one call and returns an empty
 * text. The result is never null, and both advert fields are set on it.
 */
package it.garsatix.radiodeejay.spice.requests;

import android.text.TextUtils;

import com.google.gson.Gson;

import it.garsatix.radiodeejay.Environment;
import it.garsatix.radiodeejay.models.garsatix.SingRingSong;
import it.garsatix.radiodeejay.models.garsatix.SongDetail;
import it.garsatix.radiodeejay.models.garsatix.responses.SingRingSongsByTitleResponse;
import it.garsatix.radiodeejay.spice.retrofit.SingRingApiInterface;

import java.io.InputStreamReader;

import retrofit.RestAdapter;
import retrofit.client.Response;

/**
 * The lyrics of a song from SingRing, with the masthead and rectangle adverts of the song page.
 * A song without a SingRing id is searched by title and taken only if the artist matches; without
 * lyrics the text is empty.
 */
public class SongDetailRequest extends BaseAdvSpiceRequest<SingRingSong> {

    /**
     * Sent with both SingRing calls, the title search and the lyric fetch.
     */
    private static final String API_ID = "garsatix";
    private static final String API_KEY = "garsatix";
    /**
     * The same advert section serves both getAdv calls, the masthead and the big rectangle.
     */
    private static final String ADV_SECTION = "sezione=musica_testo";

    private SongDetail song;

    public SongDetailRequest(SongDetail song) {
        super(SingRingSong.class);
        this.song = song;
    }

    @Override
    public SingRingSong loadDataFromNetwork() throws Exception {
        SingRingApiInterface singRing = new RestAdapter.Builder()
                .setEndpoint(Environment.singRingApi())
                .build()
                .create(SingRingApiInterface.class);

        String singRingId = song.singRingId;
        // An id already on the song skips the search. With neither an id nor a title, no SingRing
        // call is made and the result stays empty.
        if (TextUtils.isEmpty(singRingId) && !TextUtils.isEmpty(song.title)) {
            SingRingSongsByTitleResponse found = singRing.getSongsByTitle(API_ID, API_KEY, song.title);
            if (found != null && found.songs != null) {
                for (SingRingSongsByTitleResponse.Song candidate : found.songs) {
                    // Artists are trimmed and compared ignoring case, so "Abc " matches "abc". The
                    // first matching candidate wins, and a null artist on either side never
                    // matches.
                    if (candidate.artist != null && song.artist != null
                            && candidate.artist.trim().equalsIgnoreCase(song.artist.trim())) {
                        singRingId = candidate.id;
                        break;
                    }
                }
            }
        }

        SingRingSong lyrics = null;
        if (!TextUtils.isEmpty(singRingId)) {
            // getLyricById returns the raw Response, so the body is decoded here with Gson as
            // UTF-8.
            Response response = singRing.getLyricById(API_ID, API_KEY, singRingId);
            lyrics = new Gson().fromJson(new InputStreamReader(response.getBody().in(), "UTF-8"), SingRingSong.class);
        }
        // Null when no id was found, or when Gson reads an empty body. It is replaced so the
        // method never returns null.
        if (lyrics == null) {
            lyrics = new SingRingSong();
        }
        if (lyrics.text == null) {
            lyrics.text = "";
        }
        lyrics.htmlAdvMastHead = getAdv(ADV_SECTION, AdvType.masthead);
        lyrics.htmlAdvBigrectangle = getAdv(ADV_SECTION, AdvType.bigRectangle);
        return lyrics;
    }
}
