/*
 * A response for the program on air: start and end time strings, the program, its speakers and a
 * mode string. getSpeakersAsString turns the speaker list into one string through
 * Utilities.serializeListOfSpeakers.
 */
package it.garsatix.radiodeejay.models.garsatix.responses;

import it.garsatix.radiodeejay.models.garsatix.GarsatixOnAirProgram;
import it.garsatix.radiodeejay.models.garsatix.GarsatixSpeaker;
import it.garsatix.radiodeejay.utils.Utilities;

import java.io.Serializable;
import java.util.List;

public class GarsatixOnAirProgramResponse extends GarsatixResponse implements Serializable{

    private static final long serialVersionUID = 1L;
    public String time_start;
    public String time_end;
    public GarsatixOnAirProgram program;
    public List<GarsatixSpeaker> speakers;
    public String mode;


    public String getSpeakersAsString() {
        return Utilities.serializeListOfSpeakers(speakers);
    }
}
