/*
 * Retrofit endpoint: a GET on the given path, with the page URL as the "url" query parameter,
 * returning a KruxResponse.
 */
package it.garsatix.radiodeejay.krux;

import it.garsatix.radiodeejay.krux.model.KruxResponse;

import retrofit.http.GET;
import retrofit.http.Path;
import retrofit.http.Query;

public interface KruxRestInterface {

	@GET("/{path}")
	KruxResponse getKruxUrl(@Path("path") String path, @Query("url") String pageUrl);
}
