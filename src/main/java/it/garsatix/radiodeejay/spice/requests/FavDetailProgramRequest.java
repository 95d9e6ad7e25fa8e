package it.garsatix.radiodeejay.spice.requests;

import com.octo.android.robospice.request.SpiceRequest;

import it.garsatix.radiodeejay.GarsatixApplication;
import it.garsatix.radiodeejay.db.OrmHelper;
import it.garsatix.radiodeejay.models.garsatix.FavProgramDetail;

/**
 * Reads from the local database whether a program is a favourite and whether its reloaded episode
 * is saved to listen later; either field of the result is null when it is not.
 */
public class FavDetailProgramRequest extends SpiceRequest<FavProgramDetail> {

    private String programId;
    private String reloadedId;

    /**
     * @param programId  the program
     * @param reloadedId the reloaded episode, "" when there is none
     */
    public FavDetailProgramRequest(String programId, String reloadedId) {
        super(FavProgramDetail.class);
        this.programId = programId;
        this.reloadedId = reloadedId;
    }

    @Override
    public FavProgramDetail loadDataFromNetwork() throws Exception {
        // Both lookups use the same database helper and are read one after the other.
        OrmHelper ormHelper = GarsatixApplication.getInstance().getOrmHelper();
        FavProgramDetail detail = new FavProgramDetail();
        detail.favProgram = ormHelper.getFavProgramById(programId);
        // An empty reloadedId is looked up as it is.
        detail.reloadedProgram = ormHelper.getFavAudioReloadedById(reloadedId);
        return detail;
    }
}
