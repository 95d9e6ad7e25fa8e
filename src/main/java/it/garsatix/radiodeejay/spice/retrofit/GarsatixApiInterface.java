package it.garsatix.radiodeejay.spice.retrofit;

import it.garsatix.radiodeejay.models.garsatix.responses.Garsatix50PodcastResponse;
import it.garsatix.radiodeejay.models.garsatix.responses.GarsatixChartResponse;
import it.garsatix.radiodeejay.models.garsatix.responses.GarsatixOnAirProgramResponse;
import it.garsatix.radiodeejay.models.garsatix.responses.GarsatixStreamingUrlsResponse;
import it.garsatix.radiodeejay.models.garsatix.responses.GarsatixWebradiosListResponse;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Query;

/**
 * Synchronous methods block the calling thread; methods returning Response leave parsing of the
 * raw body to the caller.
 */
public interface GarsatixApiInterface {

    /**
     * GET WEBRADIOS LIST
     */
    @GET("/webradios")
    GarsatixWebradiosListResponse getWebradiosList(
            @Query("orderby") String orderby,
            @Query("order") String order
    );

    /**
     * GET CHART
     *
     * @param limit limit
     * @param offset offset
     */
    @GET("/chart")
    GarsatixChartResponse get50Songs(
            @Query("limit") String limit,
            @Query("offset") String offset
    );

    /**
     * GET POST
     *
     * @param id the post id
     * @return the raw response.
     */
    @GET("/post")
    Response getPost(
            @Query("id") int id
    );

    /**
     * GET LIST
     *
     * @param id the list id
     * @return the raw response.
     */
    @GET("/list")
    Response getList(
            @Query("id") int id
    );

    /**
     * GET NEWS
     *
     * @param category category news
     * @param post_type post type
     * @param limit limit
     * @param offset offset
     */
    @GET("/whatshot")
    Response getNews(
            @Query("category") String category,
            @Query("post_type") String post_type,
            @Query("limit") String limit,
            @Query("offset") String offset
    );

    /**
     * GET VIRAL
     *
     * @param limit limit
     */
    @GET("/topviral")
    Response getViral(
            @Query("limit") String limit
    );

    /**
     * GET BLOGS
     *
     */
    @GET("/bloggers")
    Response getBlogs();

    /**
     * GET ANNOUNCEMENTS
     *
     * @param area announcements area
     * @param post_id post id
     */
    @GET("/announcements")
    Response getAnnouncements(
            @Query("area") String area,
            @Query("post_id") String post_id
    );

    /**
     * GET PALINSESTO
     *
     * @param section palinsesto section
     */
    @GET("/schedules")
    Response getPalinsesto(
            @Query("section") String section
    );

    /**
     * GET ON DEMAND
     *
     * @param section on demand section
     */
    @GET("/programs_ondemand")
    Response getOnDemand(
            @Query("section") String section
    );

    /**
     * GET STREAMING URLS
     */
    @GET("/streaming_urls")
    GarsatixStreamingUrlsResponse getStreamingUrls(
    );

    /**
     * GET ON AIR PROGRAM
     *
     * @param section Webradio id section
     */
    @GET("/program_onair")
    GarsatixOnAirProgramResponse getOnAirProgram(
            @Query("section") String section
    );

    /**
     * GET ON AIR PROGRAM
     *
     * @param section Webradio id section
     */
    @GET("/program_onair")
    void getOnAirProgram(
            @Query("section") String section,
            Callback<GarsatixOnAirProgramResponse> callback
    );

    /**
     * GET TOP 50 PODCAST
     */
    @GET("/top50podcast")
    Garsatix50PodcastResponse get50Podcast(
    );

    /**
     * GET ARCHIVE ON DEMAND
     *
     * @param pid Program ID
     * @param rid Rss ID
     * @param last_day Number of last days
     */
    @GET("/archive_ondemand")
    Response getArchiveOnDemand(
            @Query("pid") String pid,
            @Query("rid") String rid,
            @Query("last_day") int last_day
    );

    /**
     * GET ARCHIVE ON DEMAND
     *
     * @param pid Program ID
     * @param rid Rss ID
     * @param date_start Start date
     * @param date_end  End date
     */
    @GET("/archive_ondemand")
    Response getArchiveOnDemand(
            @Query("pid") String pid,
            @Query("rid") String rid,
            @Query("date_start") String date_start,
            @Query("date_end") String date_end
    );

    /**
     * GET RELATED
     *
     * @param post_id The post id
     * @param taxonomy_name The term_taxonomy relation name
     * @param limit Maximum number of posts to take
     */
    @GET("/posts_related")
    Response getRelated(
            @Query("post_id") String post_id,
            @Query("taxonomy_name") String taxonomy_name,
            @Query("limit") String limit
    );

}
