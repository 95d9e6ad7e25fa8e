package it.garsatix.radiodeejay.spice.requests;

import com.octo.android.robospice.request.SpiceRequest;

import it.garsatix.radiodeejay.Environment;
import it.garsatix.radiodeejay.models.earone.EarOneNowResponse;
import it.garsatix.radiodeejay.spice.retrofit.EarOneApiInterface;

import retrofit.RestAdapter;

/**
 * The song on air now on the main channel.
 */
public class OnAirSongRequest extends SpiceRequest<EarOneNowResponse> {

    /**
     * Value of the get parameter that selects the song on air
     */
    private static final String GET_NOW = "now";

    public OnAirSongRequest() {
        super(EarOneNowResponse.class);
    }

    @Override
    public EarOneNowResponse loadDataFromNetwork() throws Exception {
        // The device's http.agent is sent as user agent. This is the same EarOne interface
        // PlaylistRequest uses, with "now" selecting the current song.
        return new RestAdapter.Builder()
                .setEndpoint(Environment.earOneApi())
                .build()
                .create(EarOneApiInterface.class)
                .getNow(System.getProperty("http.agent"), GET_NOW);
    }
}
