package it.garsatix.radiodeejay.requests;

import android.os.Handler;
import android.os.Looper;

import it.garsatix.radiodeejay.Environment;
import it.garsatix.radiodeejay.models.earone.EarOnePlaylistResponse;
import it.garsatix.radiodeejay.models.earone.EarOneSong;
import it.garsatix.radiodeejay.spice.retrofit.EarOneApiInterface;
import it.garsatix.radiodeejay.utils.DateUtilities;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import retrofit.RestAdapter;

/**
 * Fetches, on a thread of its own, the songs a program aired on a day and hands them to a listener
 * on the main thread, in a list the listener may change.
 */
public class ProgramPlaylistProvider {

    /**
     * Value of the get parameter that selects the songs played (of the program, given its id and
     * the day)
     */
    private static final String GET_PLAYLIST = "playlist";

    private ProgramPlaylistProviderListener listener;
    private String                   programId;
    private Date                     programDate;

    public ProgramPlaylistProvider(ProgramPlaylistProviderListener listener, String programId, Date programDate) {
        this.listener = listener;
        this.programId = programId;
        this.programDate = programDate;
    }

    /**
     * One fetch; the answer arrives through requestSuccess (null songs when the server has none)
     * or requestFailed.
     */
    public void getPlaylist() {
        // The handler is bound to the main looper, so getPlaylist may be called from any thread.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<EarOneSong> songs = null;
                boolean failed = false;
                try {
                    EarOnePlaylistResponse response = new RestAdapter.Builder()
                            .setEndpoint(Environment.earOneApi())
                            .build()
                            .create(EarOneApiInterface.class)
                            .getProgramPlaylist(System.getProperty("http.agent"), GET_PLAYLIST, programId,
                                    programDate != null ? DateUtilities.convertDateToString(programDate, "yyyy-MM-dd") : null);
                    if (response != null && response.result != null) {
                        // A copy is made, so the listener gets a list of its own that it may
                        // change.
                        songs = new ArrayList<>(response.result);
                    }
                } catch (Exception e) {
                    failed = true;
                }
                final List<EarOneSong> result = songs;
                final boolean isFailed = failed;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isFailed) {
                            listener.requestFailed();
                        } else {
                            // The songs are null when the server sent no result.
                            listener.requestSuccess(result);
                        }
                    }
                });
            }
        }).start();
    }

    public interface ProgramPlaylistProviderListener {

        void requestSuccess(List<EarOneSong> songs);

        void requestFailed();

    }
}
