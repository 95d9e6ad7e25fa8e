package it.garsatix.radiodeejay.models.garsatix;

import java.io.Serializable;
import java.util.List;

/**
 * Songs of a web radio: the one playing, the coming ones and the ones just played.
 */
public class GarsatixWebradioMetadata implements Serializable {

    private static final long serialVersionUID = 1L;

    public WebradioSong now;

    /**
     * Neither list is defaulted, so either may be null when its key is missing.
     */
    public List<WebradioSong> next;

    public List<WebradioSong> playlist;
}
