/*
 * A response holding a list of news items, plus the id, url, date and ad data of GarsatixResponse.
 */
package it.garsatix.radiodeejay.models.garsatix.responses;

import it.garsatix.radiodeejay.models.garsatix.GarsatixNews;

import java.io.Serializable;
import java.util.List;

public class GarsatixNewsResponse extends GarsatixResponse implements Serializable {

    private static final long serialVersionUID = 1L;
    public List<GarsatixNews> news;
}
