package it.garsatix.radiodeejay.models.earone;

import it.garsatix.radiodeejay.models.garsatix.GarsatixAdvObj;

/**
 * The song on air; result may be null. It is also a row of the on-air list.
 */
public class EarOneNowResponse extends GarsatixAdvObj {

    private static final long serialVersionUID = 1L;

    /**
     * Callers check it for null before reading the song.
     */
    public EarOneSong result;
}
