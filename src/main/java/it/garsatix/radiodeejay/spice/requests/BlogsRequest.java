/*
 * Blocking: fetches the blogger list from the Garsatix API and parses it with Gson. A missing list
 * becomes an empty one, and a list with entries gets an advert row for the blog section at its
 * head.
 */
package it.garsatix.radiodeejay.spice.requests;

import com.google.gson.Gson;

import it.garsatix.radiodeejay.Environment;
import it.garsatix.radiodeejay.models.garsatix.GarsatixAdvObj;
import it.garsatix.radiodeejay.models.garsatix.GarsatixBlog;
import it.garsatix.radiodeejay.models.garsatix.responses.GarsatixBlogResponse;
import it.garsatix.radiodeejay.spice.retrofit.GarsatixApiInterface;

import java.io.InputStreamReader;
import java.util.ArrayList;

import retrofit.RestAdapter;
import retrofit.client.Response;

/**
 * The bloggers. A non-empty list starts with a masthead advert row.
 */
public class BlogsRequest extends BaseAdvSpiceRequest<GarsatixBlogResponse> {

    private static final String ADV_SECTION = "sezione=whatshot_blog";

    public BlogsRequest() {
        super(GarsatixBlogResponse.class);
    }

    @Override
    public GarsatixBlogResponse loadDataFromNetwork() throws Exception {
        Response response = new RestAdapter.Builder()
                .setEndpoint(Environment.garsatixApi())
                .build()
                .create(GarsatixApiInterface.class)
                .getBlogs();
        GarsatixBlogResponse blogResponse = new Gson().fromJson(new InputStreamReader(response.getBody().in(), "UTF-8"), GarsatixBlogResponse.class);
        // Without this, the size check below and any caller would hit a null list.
        if (blogResponse.blogs == null) {
            blogResponse.blogs = new ArrayList<>();
        }
        // An empty list gets no advert, so a screen without bloggers shows no lone ad row.
        if (blogResponse.blogs.size() > 0) {
            GarsatixAdvObj adv = getAdvRow(ADV_SECTION, AdvType.masthead);
            // Index 0 puts the advert first. When the web advert cannot be fetched, getAdvRow
            // gives empty HTML, so a failing ad does not fail the list.
            blogResponse.blogs.add(0, GarsatixBlog.newInstance(adv.htmlAdv, adv.layoutType));
        }
        return blogResponse;
    }
}
