package it.garsatix.radiodeejay.spice.requests;

import com.octo.android.robospice.request.SpiceRequest;

import it.garsatix.radiodeejay.GarsatixApplication;
import it.garsatix.radiodeejay.models.garsatix.FavProgram;

/**
 * Reads one favourite program from the local database; the result is null when it is not a
 * favourite.
 */
public class FavProgramRequest extends SpiceRequest<FavProgram> {

    private String programId;

    public FavProgramRequest(String programId) {
        super(FavProgram.class);
        this.programId = programId;
    }

    @Override
    public FavProgram loadDataFromNetwork() throws Exception {
        // Despite the method name, this reads only the local database; no network call is made
        // here.
        return GarsatixApplication.getInstance().getOrmHelper().getFavProgramById(programId);
    }
}
