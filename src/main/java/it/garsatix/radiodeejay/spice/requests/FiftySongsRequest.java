/*
 * Fetches the song chart from the Garsatix API with the fixed arguments "50" and "0" and
 * guarantees a non-null track list. When the chart has any tracks, it inserts an advert row for
 * the chart section at index 0.
 */
package it.garsatix.radiodeejay.spice.requests;

import it.garsatix.radiodeejay.Environment;
import it.garsatix.radiodeejay.models.garsatix.GarsatixAdvObj;
import it.garsatix.radiodeejay.models.garsatix.GarsatixTrack;
import it.garsatix.radiodeejay.models.garsatix.responses.GarsatixChartResponse;
import it.garsatix.radiodeejay.spice.retrofit.GarsatixApiInterface;

import java.util.ArrayList;

import retrofit.RestAdapter;

/**
 * The top 50 songs chart. A non-empty chart starts with a masthead advert row.
 */
public class FiftySongsRequest extends BaseAdvSpiceRequest<GarsatixChartResponse> {

    private static final String ADV_SECTION = "sezione=musica_classifica";

    public FiftySongsRequest() {
        super(GarsatixChartResponse.class);
    }

    @Override
    public GarsatixChartResponse loadDataFromNetwork() throws Exception {
        GarsatixChartResponse chart = new RestAdapter.Builder()
                .setEndpoint(Environment.garsatixApi())
                .build()
                .create(GarsatixApiInterface.class)
                .get50Songs("50", "0");
        // A missing track list becomes an empty one, so callers can iterate without a null check;
        // in that case no advert is added.
        if (chart.tracks == null) {
            chart.tracks = new ArrayList<>();
        }
        if (chart.tracks.size() > 0) {
            GarsatixAdvObj adv = getAdvRow(ADV_SECTION, AdvType.masthead);
            // Inserted at index 0, so every song shifts down by one: the first song is at index 1,
            // and a 50-song chart yields 51 rows.
            chart.tracks.add(0, GarsatixTrack.newInstance(adv.htmlAdv, adv.layoutType));
        }
        return chart;
    }
}
