/*
 * Lists the on-demand programs of the "radio" section. The static load() does the blocking fetch
 * and Gson parse on its own, so ProgramDetailRequest can reuse it without advert rows.
 * loadDataFromNetwork calls load(), replaces a null program list with an empty one and, when there
 * are programs, puts an advert row for the replay section at index 0.
 */
package it.garsatix.radiodeejay.spice.requests;

import com.google.gson.Gson;

import it.garsatix.radiodeejay.Environment;
import it.garsatix.radiodeejay.models.garsatix.GarsatixAdvObj;
import it.garsatix.radiodeejay.models.garsatix.GarsatixOnDemand;
import it.garsatix.radiodeejay.models.garsatix.responses.GarsatixOnDemandResponse;
import it.garsatix.radiodeejay.spice.retrofit.GarsatixApiInterface;

import java.io.InputStreamReader;
import java.util.ArrayList;

import retrofit.RestAdapter;
import retrofit.client.Response;

/**
 * The programs that can be listened to again. A non-empty list starts with a masthead advert row.
 */
public class OnDemandRequest extends BaseAdvSpiceRequest<GarsatixOnDemandResponse> {

    /**
     * Section of the main channel
     */
    private static final String SECTION = "radio";

    /**
     * Sent to getAdvRow; this is separate from SECTION, which selects the channel on the API.
     */
    private static final String ADV_SECTION = "sezione=programmi_riascolta";

    public OnDemandRequest() {
        super(GarsatixOnDemandResponse.class);
    }

    @Override
    public GarsatixOnDemandResponse loadDataFromNetwork() throws Exception {
        GarsatixOnDemandResponse onDemandResponse = load();
        if (onDemandResponse.programs == null) {
            onDemandResponse.programs = new ArrayList<>();
        }
        // An empty list gets no advert row, so it stays empty.
        if (onDemandResponse.programs.size() > 0) {
            GarsatixAdvObj adv = getAdvRow(ADV_SECTION, AdvType.masthead);
            onDemandResponse.programs.add(0, GarsatixOnDemand.newInstance(adv.htmlAdv, adv.layoutType));
        }
        return onDemandResponse;
    }

    /**
     * Blocking: the programs as the server lists them, without advert rows.
     */
    static GarsatixOnDemandResponse load() throws Exception {
        Response response = new RestAdapter.Builder()
                .setEndpoint(Environment.garsatixApi())
                .build()
                .create(GarsatixApiInterface.class)
                .getOnDemand(SECTION);
        // The raw UTF-8 body is parsed with Gson rather than a Retrofit converter, and a null
        // programs field is returned as is; loadDataFromNetwork and ProgramDetailRequest each
        // check for it.
        return new Gson().fromJson(new InputStreamReader(response.getBody().in(), "UTF-8"), GarsatixOnDemandResponse.class);
    }
}
