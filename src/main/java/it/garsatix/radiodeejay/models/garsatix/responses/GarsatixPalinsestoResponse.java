/*
 * A schedule response with a flat list of programs and a list of days, plus the int field
 * indexOnAir and the int array index. It also inherits GarsatixResponse's fields and ad data.
 */
package it.garsatix.radiodeejay.models.garsatix.responses;

import it.garsatix.radiodeejay.models.garsatix.GarsatixPalinsestoDay;
import it.garsatix.radiodeejay.models.garsatix.GarsatixPalinsestoProgram;

import java.io.Serializable;
import java.util.List;

public class GarsatixPalinsestoResponse extends GarsatixResponse implements Serializable {

    public List<GarsatixPalinsestoProgram> programsList;
    public List<GarsatixPalinsestoDay> week;
    private static final long serialVersionUID = 1L;
    public int indexOnAir;
    public int[] index;


}
