package it.garsatix.radiodeejay.spice.retrofit;

import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Query;

/**
 * The tracking call is made for its side effect; the returned body is a plain string.
 */
public interface PodcastTrackerInterface {

    /**
    * GET PODCAST TRACKING
    *
    * @param ugcId Podcast Id
    * @param referer Referer header
    *
    */
    @GET("/void.js")
    String trackPodcast(
            @Query("ugcId") String ugcId,
            @Header("Referer") String referer
    );

}
