package it.garsatix.radiodeejay.models.garsatix.responses;

import it.garsatix.radiodeejay.models.garsatix.GarsatixTrack;

import java.io.Serializable;
import java.util.List;

/**
 * Response body holding the chart tracks in chart order.
 */
public class GarsatixChartResponse extends GarsatixResponse implements Serializable {

    /**
     * Fixed id, so serialized copies survive compatible field changes.
     */
    private static final long serialVersionUID = 1L;
    public List<GarsatixTrack> tracks;
}
