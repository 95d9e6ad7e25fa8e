/*
 * Walks the tracks of a chart that is already loaded and looks up each real-audio track that lacks
 * an artist or an audio file through ItunesStreamingUrlRequest.findOnItunes. Only the missing
 * fields are filled in. The chart passed to the constructor is changed in place and returned, so
 * any other holder of that object sees the same changes. Lookups are blocking and run one after
 * another, so a chart with many incomplete tracks takes one iTunes call per track.
 */
package it.garsatix.radiodeejay.spice.requests;

import android.text.TextUtils;

import com.octo.android.robospice.request.SpiceRequest;

import it.garsatix.radiodeejay.models.adv.LayoutType;
import it.garsatix.radiodeejay.models.garsatix.GarsatixTrack;
import it.garsatix.radiodeejay.models.garsatix.Persona;
import it.garsatix.radiodeejay.models.garsatix.responses.GarsatixChartResponse;
import it.garsatix.radiodeejay.models.itunes.ItunesResponse;

import java.util.ArrayList;

/**
 * Completes a loaded chart from iTunes: a track with no artist gets the iTunes artist, a track
 * with no audio file gets the iTunes preview. A track iTunes cannot give is left as it is.
 */
public class FiftySongsMissingArtistRequest extends SpiceRequest<GarsatixChartResponse> {

    private GarsatixChartResponse chart;

    public FiftySongsMissingArtistRequest(GarsatixChartResponse chart) {
        super(GarsatixChartResponse.class);
        this.chart = chart;
    }

    @Override
    public GarsatixChartResponse loadDataFromNetwork() throws Exception {
        if (chart.tracks == null) {
            return chart;
        }
        for (GarsatixTrack track : chart.tracks) {
            // Only REAL_AUDIO rows are looked up; rows of any other layout are skipped.
            if (track.layoutType != LayoutType.REAL_AUDIO) {
                continue;
            }
            boolean noArtist = TextUtils.isEmpty(track.getPersonasAsString());
            boolean noPreview = TextUtils.isEmpty(track.trackAudioFile);
            if (!noArtist && !noPreview) {
                continue;
            }
            ItunesResponse.Result found;
            try {
                // The current artist string is passed even when it is empty; without an iTunes id,
                // findOnItunes then searches by title alone.
                found = ItunesStreamingUrlRequest.findOnItunes(track.trackItunesId, track.name, track.getPersonasAsString());
            } catch (Exception e) {
                // A failed lookup affects only this track; the loop goes on with the next one
                // instead of failing the whole chart.
                continue;
            }
            if (found == null) {
                continue;
            }
            // The personas list is replaced by a new list holding a single persona with the iTunes
            // artist name.
            if (noArtist && !TextUtils.isEmpty(found.artistName)) {
                Persona persona = new Persona();
                persona.name = found.artistName;
                track.personas = new ArrayList<>();
                track.personas.add(persona);
            }
            // An empty iTunes preview leaves trackAudioFile as it was.
            if (noPreview && !TextUtils.isEmpty(found.previewUrl)) {
                track.trackAudioFile = found.previewUrl;
            }
        }
        return chart;
    }
}
