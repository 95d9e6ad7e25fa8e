/*
 * Fetches the top 50 podcasts from the Garsatix API through a Retrofit adapter built on each call.
 * It returns the parsed response unchanged, with no advert rows and no null handling.
 */
package it.garsatix.radiodeejay.spice.requests;

import com.octo.android.robospice.request.SpiceRequest;

import it.garsatix.radiodeejay.Environment;
import it.garsatix.radiodeejay.models.garsatix.responses.Garsatix50PodcastResponse;
import it.garsatix.radiodeejay.spice.retrofit.GarsatixApiInterface;

import retrofit.RestAdapter;

/**
 * The top 50 podcasts.
 */
public class FiftyPodcastRequest extends SpiceRequest<Garsatix50PodcastResponse> {

    public FiftyPodcastRequest() {
        super(Garsatix50PodcastResponse.class);
    }

    @Override
    public Garsatix50PodcastResponse loadDataFromNetwork() throws Exception {
        // Environment.garsatixApi() is read on every execution, so the endpoint in use is the one
        // current when the request runs.
        return new RestAdapter.Builder()
                .setEndpoint(Environment.garsatixApi())
                .build()
                .create(GarsatixApiInterface.class)
                .get50Podcast();
    }
}
