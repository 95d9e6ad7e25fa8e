package it.garsatix.radiodeejay.models.garsatix;

import java.io.Serializable;

/**
 * A host of a program.
 */
public class GarsatixSpeaker implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The only field, so any other key of a host is not kept.
     */
    public String name;
}
