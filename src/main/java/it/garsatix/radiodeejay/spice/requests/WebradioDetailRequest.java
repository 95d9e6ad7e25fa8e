/*
 * Reads a web radio's now, next and played songs. The caller's metadata URL becomes the Retrofit
 * endpoint, and getWebradioMetadata supplies the path. The decoded response is returned unchanged.
 */
package it.garsatix.radiodeejay.spice.requests;

import com.octo.android.robospice.request.SpiceRequest;

import it.garsatix.radiodeejay.models.garsatix.responses.GarsatixWebradioDetailResponse;
import it.garsatix.radiodeejay.spice.retrofit.JsonApiInterface;

import retrofit.RestAdapter;

/**
 * The songs of a web radio (now, next, played), read from the station's metadata URL.
 */
public class WebradioDetailRequest extends SpiceRequest<GarsatixWebradioDetailResponse> {

    private String metadataUrl;

    public WebradioDetailRequest(String metadataUrl) {
        super(GarsatixWebradioDetailResponse.class);
        this.metadataUrl = metadataUrl;
    }

    @Override
    public GarsatixWebradioDetailResponse loadDataFromNetwork() throws Exception {
        // ServerUrl.reach maps the URL through Environment.url and drops a trailing "/". For
        // example, a URL ending in "/meta/" becomes one ending in "/meta" before Retrofit appends
        // its path.
        return new RestAdapter.Builder()
                .setEndpoint(ServerUrl.reach(metadataUrl))
                .build()
                .create(JsonApiInterface.class)
                .getWebradioMetadata();
    }
}
