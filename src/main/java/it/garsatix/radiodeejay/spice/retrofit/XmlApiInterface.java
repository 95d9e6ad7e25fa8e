package it.garsatix.radiodeejay.spice.retrofit;

import it.garsatix.radiodeejay.models.rss.Rss;

import java.util.Map;

import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.QueryMap;

/**
 * The Rss calls are parsed as RSS XML, so their endpoints must return feed documents; the
 * others give the raw response.
 */
public interface XmlApiInterface {

    /**
     * GET BLOG RSS
     *
     * @param year Year
     */
    @GET("/{year}/feed/")
    Rss getBlogRss(
            @Path("year") String year
    );

    /**
     * GET BLOG RSS
     *
     * @param year  Year
     * @param month Month
     */
    @GET("/{year}/{month}/feed/")
    Rss getBlogRss(
            @Path("year") String year,
            @Path("month") String month
    );

    /**
     * GET BLOG COMMENTS
     */
    @GET("/")
    Rss getBlogComments(
    );

    /**
     * SEND BLOG COMMENT
     *
     * @param author         Author
     * @param email          Email
     * @param comment        Comment
     * @param comment_post_ID Comment Post Id
     */
    @FormUrlEncoded
    @POST("/")
    Response sendBlogComment(
            @Field("author") String author,
            @Field("email") String email,
            @Field("comment") String comment,
            @Field("comment_post_ID") String comment_post_ID
    );

    /**
     * GET ADV
     * @param path path
     * @param params query map
     */
    @GET("/{path}")
    Response getAdv(
            @Path("path") String path,
            @QueryMap Map<String, String> params
    );

}
