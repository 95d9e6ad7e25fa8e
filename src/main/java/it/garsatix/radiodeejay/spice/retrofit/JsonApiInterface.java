/*
 * Gathers Retrofit calls whose route is usually supplied per call through the {path} placeholder,
 * so one interface can reach several endpoints. Methods that return a value run synchronously on
 * the calling thread. The multipart sendLiveMessage returns void and reports its outcome through
 * its Callback. Form-encoded methods send fields as a URL-encoded body, and the multipart variant
 * adds a file part. Values in getData's EncodedQueryMap go into the URL without further encoding,
 * so callers must encode them first.
 */
package it.garsatix.radiodeejay.spice.retrofit;

import it.garsatix.radiodeejay.models.garsatix.responses.GarsatixWebradioDetailResponse;
import it.garsatix.radiodeejay.models.embed.GarsatixEmbed;
import it.garsatix.radiodeejay.models.profile.LoginParams;

import java.util.Map;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.EncodedQueryMap;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.mime.TypedFile;

public interface JsonApiInterface {

    /**
     * GET FEED POST
     */
    @POST("/{path}")
    Response getFeedPost(
            @Header("User-Agent") String ua,
            @Path("path") String path,
            @Body LoginParams body
    );

    /**
     * GET DATA
     */
    @GET("/{path}")
    Response getData(
            @Path("path") String path,
            @EncodedQueryMap Map<String, String> params
    );

    /**
     * SEND LIVE MESSAGE
     */
    @FormUrlEncoded
    @POST("/{path}")
    Response sendLiveMessage(
            @Field("email") String email,
            @Field("phone") Long phone,
            @Field("uuid") String uuid,
            @Field("text") String text,
            @Path("path") String path,
            @Header("User-Agent") String ua
    );

    /**
     * SEND LIVE MESSAGE
     */
    @Multipart
    @POST("/{path}")
    void sendLiveMessage(
            @Part("email") String email,
            @Part("phone") Long phone,
            @Part("uuid") String uuid,
            @Part("text") String text,
            @Part("file") TypedFile file,
            @Path("path") String path,
            @Header("User-Agent") String ua,
            Callback<String> callback
    );

    /**
     * SEND FEEDBACK MESSAGE
     */
    @FormUrlEncoded
    @POST("/{path}")
    Response sendFeedbackMessage(
            @Field("testata") String testata,
            @Field("uuid") String uuid,
            @Field("text") String text,
            @Path("path") String path,
            @Header("User-Agent") String ua
    );

    /**
     * Overloaded with the next method: both hit the root path, and this one sends only url and
     * adref.
     */
    @GET("/")
    GarsatixEmbed getOembed(
            @Query("url") String url,
            @Query("adref") String adref
    );

    /**
     * Same request as the two-argument form, plus the _wt_visit_from query parameter.
     */
    @GET("/")
    GarsatixEmbed getOembed(
            @Query("url") String url,
            @Query("adref") String adref,
            @Query("_wt_visit_from") String _wt_visit_from
    );

    /**
    * GET Webradio Detail Metadata
    */
    @GET("/")
    GarsatixWebradioDetailResponse getWebradioMetadata(
    );

}
