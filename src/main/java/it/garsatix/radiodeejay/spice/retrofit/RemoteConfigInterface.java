/*
 * Declares one blocking GET that fetches a fixed JSON file and maps it to RemoteConfigResponse.
 */
package it.garsatix.radiodeejay.spice.retrofit;

import it.garsatix.radiodeejay.models.remoteConfig.RemoteConfigResponse;

import retrofit.http.GET;

public interface RemoteConfigInterface {

    @GET("/garsatix_332_config_android.json")
    RemoteConfigResponse getRemoteConfig(
    );

}
