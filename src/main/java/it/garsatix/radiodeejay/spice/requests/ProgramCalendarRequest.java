/*
 * Turns any date into the full calendar month that contains it and fetches that span of a
 * program's on-demand archive. The static loadArchive does the blocking Retrofit call and Gson
 * parse. It is shared with ProgramDetailRequest, which calls it for single days and for rolling
 * spans when searching back. Both ends of the span are sent as yyyyMMdd strings, together with the
 * program's podcast and reloaded ids.
 */
package it.garsatix.radiodeejay.spice.requests;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.octo.android.robospice.request.SpiceRequest;

import it.garsatix.radiodeejay.Environment;
import it.garsatix.radiodeejay.models.garsatix.GarsatixArchiveOnDemandDay;
import it.garsatix.radiodeejay.models.garsatix.GarsatixOnDemand;
import it.garsatix.radiodeejay.models.garsatix.responses.GarsatixProgramCalendarResponse;
import it.garsatix.radiodeejay.spice.retrofit.GarsatixApiInterface;
import it.garsatix.radiodeejay.utils.DateUtilities;

import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import retrofit.RestAdapter;
import retrofit.client.Response;

/**
 * The days of one month on which a program has a reloaded episode or podcasts, keyed by
 * "yyyyMMdd".
 */
public class ProgramCalendarRequest extends SpiceRequest<GarsatixProgramCalendarResponse> {

    /**
     * Format of the start and end dates sent to the API.
     */
    private static final String DATE_FORMAT = "yyyyMMdd";

    private GarsatixOnDemand program;
    private Date dayInMonth;

    /**
     * @param program    the program (its podcast and reloaded ids select the archive)
     * @param dayInMonth any day of the month wanted
     */
    public ProgramCalendarRequest(GarsatixOnDemand program, Date dayInMonth) {
        super(GarsatixProgramCalendarResponse.class);
        this.program = program;
        this.dayInMonth = dayInMonth;
    }

    @Override
    public GarsatixProgramCalendarResponse loadDataFromNetwork() throws Exception {
        // Calendar.getInstance uses the device's default time zone, so the month is the local
        // month of dayInMonth.
        Calendar start = Calendar.getInstance();
        start.setTime(dayInMonth);
        // Moves to day 1 and keeps the time of day; a date on the 17th of a 30-day month gives a
        // span from the 1st to the 30th.
        start.set(Calendar.DAY_OF_MONTH, 1);
        // Cloned, so end starts from the same first day and changing it leaves start untouched.
        Calendar end = (Calendar) start.clone();
        // getActualMaximum follows the real month length, so a February span ends on the 28th, or
        // the 29th in a leap year.
        end.set(Calendar.DAY_OF_MONTH, end.getActualMaximum(Calendar.DAY_OF_MONTH));

        GarsatixProgramCalendarResponse response = new GarsatixProgramCalendarResponse();
        response.calendarHashMap = loadArchive(program, start.getTime(), end.getTime());
        return response;
    }

    /**
     * Blocking: the archive of a program between two days (both included), keyed by "yyyyMMdd";
     * never null.
     */
    static HashMap<String, GarsatixArchiveOnDemandDay> loadArchive(GarsatixOnDemand program, Date start, Date end) throws Exception {
        Response response = new RestAdapter.Builder()
                .setEndpoint(Environment.garsatixApi())
                .build()
                .create(GarsatixApiInterface.class)
                .getArchiveOnDemand(program.podcastId, program.reloadedId,
                        DateUtilities.convertDateToString(start, DATE_FORMAT),
                        DateUtilities.convertDateToString(end, DATE_FORMAT));
        // A TypeToken is needed because erasure would otherwise hide the map's value type, and
        // Gson would not build GarsatixArchiveOnDemandDay values.
        HashMap<String, GarsatixArchiveOnDemandDay> archive = new Gson().fromJson(
                new InputStreamReader(response.getBody().in(), "UTF-8"),
                new TypeToken<HashMap<String, GarsatixArchiveOnDemandDay>>() {
                }.getType());
        // Gson returns null for an empty body or a JSON null; that becomes an empty map, so
        // callers can look up keys without a null check.
        return archive != null ? archive : new HashMap<String, GarsatixArchiveOnDemandDay>();
    }
}
