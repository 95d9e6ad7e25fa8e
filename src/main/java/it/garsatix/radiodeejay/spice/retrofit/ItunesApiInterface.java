/*
 * Declares two blocking iTunes calls, search and lookup by id, each sending its parameters as
 * query strings and converting the body to ItunesResponse.
 */
package it.garsatix.radiodeejay.spice.retrofit;

import it.garsatix.radiodeejay.models.itunes.ItunesResponse;

import retrofit.http.GET;
import retrofit.http.Query;

public interface ItunesApiInterface {

    @GET("/search")
    ItunesResponse search(
            @Query("country") String country,
            @Query("entity") String entity,
            @Query("limit") String limit,
            @Query("media") String media,
            @Query("term") String term
    );

    @GET("/lookup")
    ItunesResponse lookUp(
            @Query("id") String id
    );

}
