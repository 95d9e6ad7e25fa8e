package it.garsatix.radiodeejay.models.garsatix;

import java.io.Serializable;

/**
 * A performer of a chart track.
 */
public class Persona implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Null when the JSON gives no name.
     */
    public String name;
}
