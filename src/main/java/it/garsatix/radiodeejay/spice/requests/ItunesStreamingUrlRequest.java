package it.garsatix.radiodeejay.spice.requests;

import android.text.TextUtils;

import com.octo.android.robospice.request.SpiceRequest;

import it.garsatix.radiodeejay.Environment;
import it.garsatix.radiodeejay.models.itunes.ItunesResponse;
import it.garsatix.radiodeejay.models.itunes.ItunesStreamingUrlResponse;
import it.garsatix.radiodeejay.spice.retrofit.ItunesApiInterface;

import retrofit.RestAdapter;

/**
 * Finds on iTunes a preview to play for a song that has no address: by its iTunes id when known,
 * otherwise by searching artist and title. The address is empty when nothing is found.
 */
public class ItunesStreamingUrlRequest extends SpiceRequest<ItunesStreamingUrlResponse> {

    private String iTunesId;
    private String title;
    private String artist;

    /**
     * @param iTunesId the song's iTunes id, or null
     */
    public ItunesStreamingUrlRequest(String iTunesId, String title, String artist) {
        super(ItunesStreamingUrlResponse.class);
        this.iTunesId = iTunesId;
        this.title = title;
        this.artist = artist;
    }

    @Override
    public ItunesStreamingUrlResponse loadDataFromNetwork() throws Exception {
        ItunesResponse.Result found = findOnItunes(iTunesId, title, artist);
        ItunesStreamingUrlResponse response = new ItunesStreamingUrlResponse();
        // A missing preview gives "" rather than null, so callers test for an empty string.
        response.streamingUrl = (found != null && found.previewUrl != null) ? found.previewUrl : "";
        return response;
    }

    /**
     * Blocking: the first iTunes track for a song, by id when it is known, else by searching
     * "artist title" among the songs of the Italian store; null when there is none.
     */
    static ItunesResponse.Result findOnItunes(String iTunesId, String title, String artist) {
        // Package-private and static so FiftySongsMissingArtistRequest can call it once per track;
        // a fresh adapter is built on every call.
        ItunesApiInterface itunes = new RestAdapter.Builder()
                .setEndpoint(Environment.itunesApi())
                .build()
                .create(ItunesApiInterface.class);
        ItunesResponse response;
        // The id lookup names the exact track, so the text search is only the fallback.
        if (!TextUtils.isEmpty(iTunesId)) {
            response = itunes.lookUp(iTunesId);
        } else {
            // With no artist the term is just the title: title "Song" gives "Song", and with
            // artist "A" it gives "A Song".
            String term = TextUtils.isEmpty(artist) ? title : artist + " " + title;
            response = itunes.search("it", "song", "1", "music", term);
        }
        // Every empty answer maps to null, and only the first result is ever used.
        if (response == null || response.results == null || response.results.isEmpty()) {
            return null;
        }
        return response.results.get(0);
    }
}
