package it.garsatix.radiodeejay.spice.requests;

import com.octo.android.robospice.request.SpiceRequest;

import it.garsatix.radiodeejay.Environment;
import it.garsatix.radiodeejay.GarsatixApplication;
import it.garsatix.radiodeejay.spice.retrofit.JsonApiInterface;

import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import retrofit.RestAdapter;
import retrofit.client.Response;

/**
 * Tells the server whether this device wants the notifications of a program (sent when the
 * program is added to or removed from the favourites).
 */
public class SetPreferenceDeviceRequest extends SpiceRequest<Response> {

    private static final String PATH = "preferences";

    private String programId;
    private String programName;
    private Boolean enable;

    public SetPreferenceDeviceRequest(String programId, String programName, Boolean enable) {
        super(Response.class);
        this.programId = programId;
        this.programName = programName;
        this.enable = enable;
    }

    @Override
    public Response loadDataFromNetwork() throws Exception {
        // LinkedHashMap keeps the query parameters in the order they are put.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("uuid", encode(GarsatixApplication.getInstance().deviceId));
        params.put("program_id", encode(programId));
        params.put("program_name", encode(programName));
        // A null enable is sent as "0", the same as false.
        params.put("enable", Boolean.TRUE.equals(enable) ? "1" : "0");
        return new RestAdapter.Builder()
                .setEndpoint(Environment.jsonApi())
                .build()
                .create(JsonApiInterface.class)
                .getData(PATH, params);
    }

    /**
     * The map is sent as it is (EncodedQueryMap), so values are encoded here
     */
    private static String encode(String value) throws Exception {
        // Null becomes an empty value, not the text "null". URLEncoder turns "a b" into "a+b".
        return value != null ? URLEncoder.encode(value, "UTF-8") : "";
    }
}
