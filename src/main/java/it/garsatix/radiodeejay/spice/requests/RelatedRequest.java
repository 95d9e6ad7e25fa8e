package it.garsatix.radiodeejay.spice.requests;

import com.google.gson.Gson;
import com.octo.android.robospice.request.SpiceRequest;

import it.garsatix.radiodeejay.Environment;
import it.garsatix.radiodeejay.models.garsatix.responses.GarsatixNewsResponse;
import it.garsatix.radiodeejay.spice.retrofit.GarsatixApiInterface;

import java.io.InputStreamReader;

import retrofit.RestAdapter;
import retrofit.client.Response;

/**
 * The posts related to a post through one of its taxonomies.
 */
public class RelatedRequest extends SpiceRequest<GarsatixNewsResponse> {

    /**
     * Passed to getRelated as the limit, in the String form that call takes.
     */
    private static final String LIMIT = "5";

    /**
     * The taxonomy that relates the posts; the value is its name on the server
     */
    public enum RelatedRequestTaxonomy {
        /**
         * The constructor argument is the taxonomy's name on the server, sent as it is by
         * getName().
         */
        NEWS("category"), FILM("genere_film");

        private String name;

        RelatedRequestTaxonomy(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    private String postId;
    private RelatedRequestTaxonomy taxonomy;

    /**
     * @param isFilm true for a post of the sponsored (film) section
     */
    public RelatedRequest(String postId, boolean isFilm) {
        this(postId, isFilm ? RelatedRequestTaxonomy.FILM : RelatedRequestTaxonomy.NEWS);
    }

    public RelatedRequest(String postId, RelatedRequestTaxonomy taxonomy) {
        super(GarsatixNewsResponse.class);
        this.postId = postId;
        // A null taxonomy is accepted here and fails only when the request runs, at
        // taxonomy.getName().
        this.taxonomy = taxonomy;
    }

    @Override
    public GarsatixNewsResponse loadDataFromNetwork() throws Exception {
        // The raw Response is parsed here with Gson, always as UTF-8, whatever charset the server
        // declares.
        Response response = new RestAdapter.Builder()
                .setEndpoint(Environment.garsatixApi())
                .build()
                .create(GarsatixApiInterface.class)
                .getRelated(postId, taxonomy.getName(), LIMIT);
        return new Gson().fromJson(new InputStreamReader(response.getBody().in(), "UTF-8"), GarsatixNewsResponse.class);
    }
}
