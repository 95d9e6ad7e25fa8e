/*
 * Holds three stream addresses as strings, named hds, hls and m3u8. It has no ad data.
 */
package it.garsatix.radiodeejay.models.garsatix.responses;

import java.io.Serializable;

public class GarsatixStreamingUrlsResponse implements Serializable{

    private static final long serialVersionUID = 1L;
    public String hds;

    public String hls;

    public String m3u8;

}
