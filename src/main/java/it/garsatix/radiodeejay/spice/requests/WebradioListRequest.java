/*
 * Asks the Garsatix API for the list of web radios in one Retrofit call and returns the decoded
 * response unchanged. Any failure surfaces as the exception thrown from loadDataFromNetwork.
 */
package it.garsatix.radiodeejay.spice.requests;

import com.octo.android.robospice.request.SpiceRequest;

import it.garsatix.radiodeejay.Environment;
import it.garsatix.radiodeejay.models.garsatix.responses.GarsatixWebradiosListResponse;
import it.garsatix.radiodeejay.spice.retrofit.GarsatixApiInterface;

import retrofit.RestAdapter;

/**
 * The web radios, in the station's order.
 */
public class WebradioListRequest extends SpiceRequest<GarsatixWebradiosListResponse> {

    public WebradioListRequest() {
        super(GarsatixWebradiosListResponse.class);
    }

    @Override
    public GarsatixWebradiosListResponse loadDataFromNetwork() throws Exception {
        // The server sorts by menu_order, ascending. Nothing is re-sorted here, so the list keeps
        // the order it arrives in.
        return new RestAdapter.Builder()
                .setEndpoint(Environment.garsatixApi())
                .build()
                .create(GarsatixApiInterface.class)
                .getWebradiosList("menu_order", "asc");
    }
}
