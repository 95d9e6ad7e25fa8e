package it.garsatix.radiodeejay.spice.requests;

import com.octo.android.robospice.request.SpiceRequest;

import it.garsatix.radiodeejay.GarsatixApplication;
import it.garsatix.radiodeejay.models.garsatix.FavAudio;

/**
 * Reads one "listen later" audio from the local database; the result is null when it is not saved.
 */
public class FavAudioRequest extends SpiceRequest<FavAudio> {

    private String audioId;

    public FavAudioRequest(String audioId) {
        super(FavAudio.class);
        this.audioId = audioId;
    }

    @Override
    public FavAudio loadDataFromNetwork() throws Exception {
        // This runs on the request's worker thread, so the database read stays off the main thread
        // despite the method name.
        return GarsatixApplication.getInstance().getOrmHelper().getFavAudioById(audioId);
    }
}
