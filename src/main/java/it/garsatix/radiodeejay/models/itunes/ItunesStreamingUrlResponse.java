package it.garsatix.radiodeejay.models.itunes;

import java.io.Serializable;

/**
 * The address found to play a song; empty when none was found.
 */
public class ItunesStreamingUrlResponse implements Serializable {

    /**
     * Fixed id, so serialized copies survive compatible field changes.
     */
    private static final long serialVersionUID = 1L;

    public String streamingUrl;
}
