package it.garsatix.radiodeejay.spice.requests;

import it.garsatix.radiodeejay.GarsatixApplication;
import it.garsatix.radiodeejay.models.garsatix.FavAudio;
import it.garsatix.radiodeejay.models.garsatix.FavAudiosResponse;
import it.garsatix.radiodeejay.models.garsatix.GarsatixAdvObj;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the "listen later" audios from the local database. A non-empty list starts with a
 * masthead advert row, which the list screen skips when it builds the playlist.
 */
public class FavAudiosRequest extends BaseAdvSpiceRequest<FavAudiosResponse> {

    private static final String ADV_SECTION = "sezione=musica_preferiti";

    public FavAudiosRequest() {
        super(FavAudiosResponse.class);
    }

    @Override
    public FavAudiosResponse loadDataFromNetwork() throws Exception {
        List<FavAudio> audios = new ArrayList<>();
        List<FavAudio> saved = GarsatixApplication.getInstance().getOrmHelper().getFavAudios();
        // A null result counts as none saved. Then the list is empty and no advert is fetched.
        if (saved != null && saved.size() > 0) {
            GarsatixAdvObj adv = getAdvRow(ADV_SECTION, AdvType.masthead);
            // The advert goes first, so saved audios start at index 1.
            audios.add(FavAudio.newInstance(adv.htmlAdv, adv.layoutType));
            audios.addAll(saved);
        }
        FavAudiosResponse response = new FavAudiosResponse();
        response.setFavouriteAudios(audios);
        return response;
    }
}
