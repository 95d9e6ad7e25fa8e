/*
 * Asks the Garsatix API for the program currently on air in the "radio" section and returns the
 * parsed response as is. Each execution builds its own Retrofit adapter from
 * Environment.garsatixApi().
 */
package it.garsatix.radiodeejay.spice.requests;

import com.octo.android.robospice.request.SpiceRequest;

import it.garsatix.radiodeejay.Environment;
import it.garsatix.radiodeejay.models.garsatix.responses.GarsatixOnAirProgramResponse;
import it.garsatix.radiodeejay.spice.retrofit.GarsatixApiInterface;

import retrofit.RestAdapter;

/**
 * The program on air now on the main channel.
 */
public class OnAirProgramRequest extends SpiceRequest<GarsatixOnAirProgramResponse> {

    /**
     * Section of the main channel
     */
    private static final String SECTION = "radio";

    public OnAirProgramRequest() {
        super(GarsatixOnAirProgramResponse.class);
    }

    @Override
    public GarsatixOnAirProgramResponse loadDataFromNetwork() throws Exception {
        // No error handling here, so a network or conversion failure propagates as an exception
        // and the request fails instead of returning a value.
        return new RestAdapter.Builder()
                .setEndpoint(Environment.garsatixApi())
                .build()
                .create(GarsatixApiInterface.class)
                .getOnAirProgram(SECTION);
    }
}
