package it.garsatix.radiodeejay.spice.requests;

import com.octo.android.robospice.request.SpiceRequest;

import it.garsatix.radiodeejay.Environment;
import it.garsatix.radiodeejay.models.earone.EarOnePlaylistResponse;
import it.garsatix.radiodeejay.spice.retrofit.EarOneApiInterface;

import retrofit.RestAdapter;

/**
 * The songs just played on the main channel, newest first.
 */
public class PlaylistRequest extends SpiceRequest<EarOnePlaylistResponse> {

    /**
     * Value of the get parameter that selects the songs just played
     */
    private static final String GET_PLAYLIST = "playlist";

    public PlaylistRequest() {
        super(EarOnePlaylistResponse.class);
    }

    @Override
    public EarOnePlaylistResponse loadDataFromNetwork() throws Exception {
        // This is the same EarOne interface OnAirSongRequest uses, with "playlist" selecting the
        // list; Retrofit's parsed response is returned unchecked.
        return new RestAdapter.Builder()
                .setEndpoint(Environment.earOneApi())
                .build()
                .create(EarOneApiInterface.class)
                .getPlaylist(System.getProperty("http.agent"), GET_PLAYLIST);
    }
}
