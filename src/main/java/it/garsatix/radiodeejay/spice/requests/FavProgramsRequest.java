/*
 * Loads the saved favourite programs through the application's ORM helper and wraps them in a
 * response. When at least one program is saved, an advert row from the base class's getAdvRow for
 * the favourites section goes ahead of them.
 */
package it.garsatix.radiodeejay.spice.requests;

import it.garsatix.radiodeejay.GarsatixApplication;
import it.garsatix.radiodeejay.models.garsatix.FavProgram;
import it.garsatix.radiodeejay.models.garsatix.FavProgramsResponse;
import it.garsatix.radiodeejay.models.garsatix.GarsatixAdvObj;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the favourite programs from the local database. A non-empty list starts with a masthead
 * advert slot.
 */
public class FavProgramsRequest extends BaseAdvSpiceRequest<FavProgramsResponse> {

    /**
     * Section parameter passed to getAdvRow, so the advert matches the favourites list.
     */
    private static final String ADV_SECTION = "sezione=programmi_preferiti";

    public FavProgramsRequest() {
        super(FavProgramsResponse.class);
    }

    @Override
    public FavProgramsResponse loadDataFromNetwork() throws Exception {
        // Starts empty, so a null or empty saved list yields an empty response with no advert row.
        List<FavProgram> programs = new ArrayList<>();
        List<FavProgram> saved = GarsatixApplication.getInstance().getOrmHelper().getFavPrograms();
        if (saved != null && saved.size() > 0) {
            // The advert is added first, so index 0 is the advert and saved programs start at
            // index 1; with 3 favourites the list has 4 rows.
            GarsatixAdvObj adv = getAdvRow(ADV_SECTION, AdvType.masthead);
            programs.add(FavProgram.newInstance(adv.htmlAdv, adv.layoutType));
            programs.addAll(saved);
        }
        FavProgramsResponse response = new FavProgramsResponse();
        response.favouritePrograms = programs;
        return response;
    }
}
