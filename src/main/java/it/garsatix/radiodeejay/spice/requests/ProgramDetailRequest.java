package it.garsatix.radiodeejay.spice.requests;

import it.garsatix.radiodeejay.models.garsatix.GarsatixArchiveOnDemandDay;
import it.garsatix.radiodeejay.models.garsatix.GarsatixOnDemand;
import it.garsatix.radiodeejay.models.garsatix.GarsatixPodcast;
import it.garsatix.radiodeejay.models.garsatix.responses.GarsatixOnDemandResponse;
import it.garsatix.radiodeejay.models.garsatix.responses.GarsatixProgramDetailResponse;
import it.garsatix.radiodeejay.utils.DateUtilities;
import it.garsatix.radiodeejay.utils.Utilities;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * A program on one day: its data, the reloaded episode and podcasts of that day, and its three
 * advert slots. When asked to search back, a day without content gives way to the latest earlier
 * day that has some; if none is found the requested day comes back empty.
 */
public class ProgramDetailRequest extends BaseAdvSpiceRequest<GarsatixProgramDetailResponse> {

    private static final String DATE_FORMAT = "yyyyMMdd";
    private static final String ADV_SECTION = "sezione=programma";

    /**
     * Days of archive asked for at a time when searching back
     */
    private static final int SEARCH_BACK_DAYS = 31;

    /**
     * How many such spans are searched before giving up (about a year)
     */
    private static final int SEARCH_BACK_STEPS = 12;

    private String programId;
    private GarsatixOnDemand onDemand;
    private Date date;
    private boolean searchBack;

    /**
     * @param programId  the program
     * @param onDemand   the program's on-demand data, or null to look it up by programId
     * @param date       the day wanted
     * @param searchBack whether a day without content gives way to the latest earlier one
     */
    public ProgramDetailRequest(String programId, GarsatixOnDemand onDemand, Date date, boolean searchBack) {
        super(GarsatixProgramDetailResponse.class);
        this.programId = programId;
        this.onDemand = onDemand;
        this.date = date;
        this.searchBack = searchBack;
    }

    @Override
    public GarsatixProgramDetailResponse loadDataFromNetwork() throws Exception {
        // Without on-demand data, the whole on-demand list is loaded and searched by id; an
        // unknown program gives a null result.
        GarsatixOnDemand program = onDemand != null ? onDemand : findOnDemand(programId);
        if (program == null) {
            return null;
        }

        // dayKey starts as the requested day and changes only when searching back finds an earlier
        // day with content.
        String dayKey = DateUtilities.convertDateToString(date, DATE_FORMAT);
        GarsatixArchiveOnDemandDay content = null;
        if (!searchBack) {
            // Only that one day is asked for. A day missing from the archive gives null content,
            // and so an empty podcast list below.
            content = ProgramCalendarRequest.loadArchive(program, date, date).get(dayKey);
        } else {
            Calendar end = Calendar.getInstance();
            end.setTime(date);
            // The search stops at the first span with content or after 12 spans of 31 days, 372
            // days in all. The first span covers the day itself and the 30 before it.
            for (int step = 0; step < SEARCH_BACK_STEPS && content == null; step++) {
                Calendar start = (Calendar) end.clone();
                start.add(Calendar.DAY_OF_MONTH, -(SEARCH_BACK_DAYS - 1));
                HashMap<String, GarsatixArchiveOnDemandDay> archive = ProgramCalendarRequest.loadArchive(program, start.getTime(), end.getTime());
                // Keys are "yyyyMMdd", so descending string order puts the newest day first, and
                // keys after the requested day are skipped.
                List<String> keys = new ArrayList<>(archive.keySet());
                Collections.sort(keys, Collections.reverseOrder());
                for (String key : keys) {
                    if (key.compareTo(dayKey) <= 0 && hasContent(archive.get(key))) {
                        dayKey = key;
                        content = archive.get(key);
                        break;
                    }
                }
                // The next span ends the day before this one started, so spans neither overlap nor
                // leave gaps.
                end = start;
                end.add(Calendar.DAY_OF_MONTH, -1);
            }
        }

        GarsatixProgramDetailResponse response = new GarsatixProgramDetailResponse();
        response.id = program.id;
        response.title = program.title;
        response.images = program.images;
        response.imageUrlDetail = Utilities.getProgrammaImageForDetail(program.images);
        response.speakers = program.speakers;
        response.garsatixOnDemand = program;
        response.date = dayKey;
        // When nothing is found, the requested day comes back with null reloaded and an empty
        // podcast list, never a null list.
        response.reloaded = content != null ? content.reloaded : null;
        response.podcasts = (content != null && content.podcasts != null) ? content.podcasts : new ArrayList<GarsatixPodcast>();
        // One advert call is made per slot, all for the program section.
        response.htmlAdvMastHead = getAdv(ADV_SECTION, AdvType.masthead);
        response.htmlAdvBigrectangle = getAdv(ADV_SECTION, AdvType.bigRectangle);
        response.htmlAdvFloor = getAdv(ADV_SECTION, AdvType.floor);
        return response;
    }

    /**
     * True when the day has a reloaded episode or at least one podcast
     */
    private static boolean hasContent(GarsatixArchiveOnDemandDay day) {
        // A reloaded episode alone is enough; an empty podcast list without one does not count.
        return day != null && (day.reloaded != null || (day.podcasts != null && day.podcasts.size() > 0));
    }

    /**
     * Blocking: the on-demand data of a program, null when it has none
     */
    private static GarsatixOnDemand findOnDemand(String programId) throws Exception {
        GarsatixOnDemandResponse onDemandResponse = OnDemandRequest.load();
        if (onDemandResponse.programs != null) {
            for (GarsatixOnDemand program : onDemandResponse.programs) {
                // A null programId never matches here, so the lookup gives null.
                if (program.id != null && program.id.equals(programId)) {
                    return program;
                }
            }
        }
        return null;
    }
}
