package it.garsatix.radiodeejay.spice.retrofit;

import it.garsatix.radiodeejay.models.earone.EarOneNowResponse;
import it.garsatix.radiodeejay.models.earone.EarOnePlaylistResponse;

import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Query;

/**
 * All three calls share one endpoint; the get parameter selects which data comes back, and each
 * needs a User-Agent header.
 */
public interface EarOneApiInterface {

    /**
     * GET PLAYLIST
     *
     * @param ua User Agent
     * @param get get
     *
     */
    @GET("/broadcast_airplay/")
    EarOnePlaylistResponse getPlaylist(
            @Header("User-Agent") String ua,
            @Query("get") String get
    );

    /**
     * GET PROGRAM PLAYLIST
     *
     * @param ua User Agent
     * @param get get
     * @param program_id program id
     * @param date date
     *
     */
    @GET("/broadcast_airplay/")
    EarOnePlaylistResponse getProgramPlaylist(
            @Header("User-Agent") String ua,
            @Query("get") String get,
            @Query("program_id") String program_id,
            @Query("date") String date
    );

    /**
     * GET NOW
     *
     * @param ua User Agent
     * @param get get
     *
     */
    @GET("/broadcast_airplay/")
    EarOneNowResponse getNow(
            @Header("User-Agent") String ua,
            @Query("get") String get
    );

}
