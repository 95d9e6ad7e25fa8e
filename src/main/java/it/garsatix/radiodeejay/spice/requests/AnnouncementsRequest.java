/*
 * Blocking: fetches the announcements of one post in the googleplay area from the Garsatix API and
 * parses the raw response body with Gson.
 */
package it.garsatix.radiodeejay.spice.requests;

import com.google.gson.Gson;
import com.octo.android.robospice.request.SpiceRequest;

import it.garsatix.radiodeejay.Environment;
import it.garsatix.radiodeejay.models.garsatix.responses.GarsatixAnnouncementsListResponse;
import it.garsatix.radiodeejay.spice.retrofit.GarsatixApiInterface;

import java.io.InputStreamReader;

import retrofit.RestAdapter;
import retrofit.client.Response;

/**
 * The Google Play announcements shown under a post of the sponsored (film) section.
 */
public class AnnouncementsRequest extends SpiceRequest<GarsatixAnnouncementsListResponse> {

    /**
     * Area name sent with every call; it selects the Google Play announcements.
     */
    private static final String AREA = "googleplay";

    private String postId;

    public AnnouncementsRequest(String postId) {
        super(GarsatixAnnouncementsListResponse.class);
        this.postId = postId;
    }

    @Override
    public GarsatixAnnouncementsListResponse loadDataFromNetwork() throws Exception {
        Response response = new RestAdapter.Builder()
                .setEndpoint(Environment.garsatixApi())
                .build()
                .create(GarsatixApiInterface.class)
                .getAnnouncements(AREA, postId);
        // Gson reads the body stream as UTF-8 directly; a body that is not valid JSON throws and
        // fails the request.
        return new Gson().fromJson(new InputStreamReader(response.getBody().in(), "UTF-8"), GarsatixAnnouncementsListResponse.class);
    }
}
