/*
 * Fetches the live stream's addresses in one Retrofit call to the Garsatix endpoint and returns
 * the decoded response unchecked. SvegliaReceiver also calls loadDataFromNetwork directly off the
 * main thread, treating any exception or a null m3u8 as no stream.
 */
package it.garsatix.radiodeejay.spice.requests;

import com.octo.android.robospice.request.SpiceRequest;

import it.garsatix.radiodeejay.Environment;
import it.garsatix.radiodeejay.models.garsatix.responses.GarsatixStreamingUrlsResponse;
import it.garsatix.radiodeejay.spice.retrofit.GarsatixApiInterface;

import retrofit.RestAdapter;

/**
 * The addresses of the live stream.
 */
public class StreamingUrlsRequest extends SpiceRequest<GarsatixStreamingUrlsResponse> {

    public StreamingUrlsRequest() {
        super(GarsatixStreamingUrlsResponse.class);
    }

    @Override
    public GarsatixStreamingUrlsResponse loadDataFromNetwork() throws Exception {
        // The endpoint is read from Environment each time the request runs.
        return new RestAdapter.Builder()
                .setEndpoint(Environment.garsatixApi())
                .build()
                .create(GarsatixApiInterface.class)
                .getStreamingUrls();
    }
}
