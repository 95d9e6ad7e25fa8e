/*
 * Posts a login to the JSON API under the path "login". It sends the device's http.agent string
 * and a LoginParams built from the application's device id. The response body is returned as raw
 * UTF-8 text, without parsing.
 */
package it.garsatix.radiodeejay.spice.requests;

import com.octo.android.robospice.request.SpiceRequest;

import it.garsatix.radiodeejay.Environment;
import it.garsatix.radiodeejay.GarsatixApplication;
import it.garsatix.radiodeejay.models.profile.LoginParams;
import it.garsatix.radiodeejay.spice.retrofit.JsonApiInterface;

import org.apache.commons.io.IOUtils;

import retrofit.RestAdapter;
import retrofit.client.Response;

/**
 * Logs this device in; the result is the server's answer as it came.
 */
public class LoginRequest extends SpiceRequest<String> {

    private static final String PATH = "login";

    public LoginRequest() {
        super(String.class);
    }

    @Override
    public String loadDataFromNetwork() throws Exception {
        Response response = new RestAdapter.Builder()
                .setEndpoint(Environment.jsonApi())
                .build()
                .create(JsonApiInterface.class)
                .getFeedPost(System.getProperty("http.agent"), PATH, new LoginParams(GarsatixApplication.getInstance().deviceId));
        // The body stream is read in full into a string, and interpreting it is left to the
        // caller.
        return IOUtils.toString(response.getBody().in(), "UTF-8");
    }
}
