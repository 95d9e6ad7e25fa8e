package it.garsatix.radiodeejay.models.garsatix;

import java.io.Serializable;

/**
 * An entry of the "terms" list of an on-demand program; none of its values is read.
 */
public class GarsatixTerm implements Serializable {

    /**
     * No fields, so each entry parses to an empty object.
     */
    private static final long serialVersionUID = 1L;
}
