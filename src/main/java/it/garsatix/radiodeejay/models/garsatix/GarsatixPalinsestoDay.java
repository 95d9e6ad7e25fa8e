/*
 * One schedule day response: the base response fields plus the list of that day's programs.
 */
package it.garsatix.radiodeejay.models.garsatix;

import it.garsatix.radiodeejay.models.garsatix.responses.GarsatixResponse;

import java.io.Serializable;
import java.util.List;

public class GarsatixPalinsestoDay extends GarsatixResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    public List<GarsatixPalinsestoProgram> programs;
}
