/*
 * Requests one program's calendar for the month held in the given Calendar through a RoboSpice
 * manager, and forwards the parsed response or the failure to the caller's listener. A single busy
 * flag ties it together: execute raises it, and stop or either request callback lowers it. The
 * Calendar is kept by reference and read only when execute runs, so changing it beforehand changes
 * which month is asked for.
 */
package it.garsatix.radiodeejay.requests;

import android.content.Context;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import it.garsatix.radiodeejay.models.garsatix.GarsatixOnDemand;
import it.garsatix.radiodeejay.models.garsatix.responses.GarsatixProgramCalendarResponse;
import it.garsatix.radiodeejay.spice.requests.ProgramCalendarRequest;

import java.util.Calendar;

public class ProgramDetailsCalendarPrivider {

    private GarsatixOnDemand           program;
    private Calendar                 calendar;
    private Context                  context;
    private SpiceManager             spiceManager;
    private ProgramDetailsCalendarProviderListener listener;
    /**
     * Stays -1 unless the six-argument constructor supplies a value.
     */
    private int                      offset         = -1;
    /**
     * Read through checkIfExecuting so callers can avoid starting a second request while one is
     * pending.
     */
    private boolean                  isExecuting    = false;

    public ProgramDetailsCalendarPrivider(Context context,
                                          ProgramDetailsCalendarProviderListener listener, SpiceManager spiceManager,
                                          GarsatixOnDemand program, Calendar calendar) {
        this.spiceManager = spiceManager;
        this.listener = listener;
        this.context = context;
        this.program = program;
        this.calendar = calendar;
    }

    public ProgramDetailsCalendarPrivider(Context context,
                                          ProgramDetailsCalendarProviderListener listener, SpiceManager spiceManager,
                                          GarsatixOnDemand program, Calendar calendar, int offset) {
        // Chains to the five-argument constructor so both forms set the same fields before the
        // offset is stored.
        this(context, listener, spiceManager, program, calendar);
        this.offset = offset;
    }

    public boolean checkIfExecuting() {
        return isExecuting;
    }

    /**
     * Starts the calendar request of the month of calendar, under this object's hashCode as cache
     * key.
     */
    public void execute() {
        isExecuting = true;
        // ALWAYS_EXPIRED makes any cached entry under this key count as stale, so each call
        // fetches fresh data rather than reusing a previous month's result.
        spiceManager.execute(new ProgramCalendarRequest(program, calendar.getTime()),
                             this.hashCode(), DurationInMillis.ALWAYS_EXPIRED, new ProgramCalendarListener());
    }

    public void stop() {
        // Only clears the flag; the request already handed to spiceManager is not cancelled here,
        // so its callback can still arrive and reach the listener.
        isExecuting = false;
    }

    /**
     * A non-static inner class, so it writes the outer object's isExecuting and calls the outer
     * listener directly.
     */
    private class ProgramCalendarListener implements RequestListener<GarsatixProgramCalendarResponse> {

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            // The flag is cleared before the listener runs, so a listener that calls
            // checkIfExecuting or execute again sees this provider as idle.
            isExecuting = false;
            listener.onRequestFailed();
        }

        @Override
        public void onRequestSuccess(GarsatixProgramCalendarResponse garsatixProgramCalendarResponse) {
            isExecuting = false;
            listener.onRequestSuccess(garsatixProgramCalendarResponse);
        }
    }

    /**
     * Callers implement this to receive exactly one of the two outcomes for each executed request.
     */
    public interface ProgramDetailsCalendarProviderListener {

        void onRequestSuccess(GarsatixProgramCalendarResponse garsatixProgramCalendarResponse);

        void onRequestFailed();

    }
}
