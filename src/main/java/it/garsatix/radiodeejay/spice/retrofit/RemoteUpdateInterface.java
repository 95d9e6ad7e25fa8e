/*
 * One blocking GET of updates.json, parsed into an UpdatesResponse.
 */
package it.garsatix.radiodeejay.spice.retrofit;

import it.garsatix.radiodeejay.models.updates.UpdatesResponse;

import retrofit.http.GET;

public interface RemoteUpdateInterface {

    @GET("/updates.json")
    UpdatesResponse getUpdates(
    );
}
