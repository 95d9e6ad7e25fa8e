/*
 * One day of the on-demand archive as Gson reads it: the JSON "podcast" array fills podcasts, next
 * to a single reloaded entry.
 */
package it.garsatix.radiodeejay.models.garsatix;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class GarsatixArchiveOnDemandDay implements Serializable {

    private static final long serialVersionUID = 1L;

    @SerializedName("podcast")
    public List<GarsatixPodcast> podcasts;
    
    public GarsatixReloaded reloaded;    
}
