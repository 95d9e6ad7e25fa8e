package it.garsatix.radiodeejay.spice.retrofit;

import it.garsatix.radiodeejay.models.garsatix.responses.SingRingSongsByTitleResponse;

import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Query;

/**
 * Both calls need the developer id and key on every request, passed as query parameters.
 */
public interface SingRingApiInterface {

    /**
     * GET SINGRING LYRIC BY ID
     *
     * @param API_id  Developer API id
     * @param API_key API key
     * @param id      Element id of the lyrics to be loaded
     */
    @GET("/getLyricById.php")
    Response getLyricById(
            @Query("API_id") String API_id,
            @Query("API_key") String API_key,
            @Query("id") String id
    );

    /**
     * GET SINGRING SONGS BY TITLE
     *
     * @param API_id  Developer API id
     * @param API_key API key
     * @param str     Search word whose lyrics are to be searched in which all the words, starting with it, are searched
     */
    @GET("/getSongsByTitle.php")
    SingRingSongsByTitleResponse getSongsByTitle(
            @Query("API_id") String API_id,
            @Query("API_key") String API_key,
            @Query("str") String str
    );

}
