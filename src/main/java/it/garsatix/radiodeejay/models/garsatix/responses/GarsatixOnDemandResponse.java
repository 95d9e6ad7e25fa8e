/*
 * A response carrying the list of on-demand programs, along with the id, url, date and ad data
 * inherited from GarsatixResponse.
 */
package it.garsatix.radiodeejay.models.garsatix.responses;

import it.garsatix.radiodeejay.models.garsatix.GarsatixOnDemand;

import java.io.Serializable;
import java.util.List;

public class GarsatixOnDemandResponse extends GarsatixResponse implements Serializable {


    private static final long serialVersionUID = 1L;
    public List<GarsatixOnDemand> programs;
}
