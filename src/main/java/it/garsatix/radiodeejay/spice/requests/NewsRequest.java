package it.garsatix.radiodeejay.spice.requests;

import com.google.gson.Gson;

import it.garsatix.radiodeejay.Environment;
import it.garsatix.radiodeejay.models.garsatix.GarsatixAdvObj;
import it.garsatix.radiodeejay.models.garsatix.GarsatixNews;
import it.garsatix.radiodeejay.models.garsatix.responses.GarsatixNewsResponse;
import it.garsatix.radiodeejay.spice.retrofit.GarsatixApiInterface;

import java.io.InputStreamReader;
import java.util.ArrayList;

import retrofit.RestAdapter;
import retrofit.client.Response;

/**
 * One page of the What's Hot news. With adverts, the first page starts with a masthead advert
 * row; the caller appends pages and passes the size of its list as the offset, so from the second
 * page on that row is not counted as news.
 */
public class NewsRequest extends BaseAdvSpiceRequest<GarsatixNewsResponse> {

    private static final String LIMIT = "20";

    private int offset;
    private boolean withAdv;
    private String category;
    private String postType;
    private String advSection;

    /**
     * @param offset  rows the caller already holds
     * @param withAdv whether the list carries advert rows
     */
    public NewsRequest(int offset, boolean withAdv) {
        this(offset, withAdv, "news", "post", "sezione=whatshot");
    }

    /**
     * Subclasses reuse the paging and advert logic with another category, post type and advert
     * section.
     */
    protected NewsRequest(int offset, boolean withAdv, String category, String postType, String advSection) {
        super(GarsatixNewsResponse.class);
        this.offset = offset;
        this.withAdv = withAdv;
        this.category = category;
        this.postType = postType;
        this.advSection = advSection;
    }

    @Override
    public GarsatixNewsResponse loadDataFromNetwork() throws Exception {
        // The offset counts the caller's rows, which include the advert row once the first page is
        // in. For example, 21 rows held means 20 news, so the server gets offset 20.
        int newsOffset = (withAdv && offset > 0) ? offset - 1 : offset;
        Response response = new RestAdapter.Builder()
                .setEndpoint(Environment.garsatixApi())
                .build()
                .create(GarsatixApiInterface.class)
                .getNews(category, postType, LIMIT, String.valueOf(newsOffset));
        // The raw body is parsed with Gson as UTF-8, and a null news list is replaced so the size
        // checks below can run.
        GarsatixNewsResponse newsResponse = new Gson().fromJson(new InputStreamReader(response.getBody().in(), "UTF-8"), GarsatixNewsResponse.class);
        if (newsResponse.news == null) {
            newsResponse.news = new ArrayList<>();
        }
        // Only the first page of a non-empty result gets the advert, so appending pages never adds
        // a second masthead row.
        if (withAdv && offset == 0 && newsResponse.news.size() > 0) {
            GarsatixAdvObj adv = getAdvRow(advSection, AdvType.masthead);
            newsResponse.news.add(0, GarsatixNews.newInstance(adv.htmlAdv, adv.layoutType));
        }
        return newsResponse;
    }
}
