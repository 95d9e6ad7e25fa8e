package it.garsatix.radiodeejay.models.garsatix.responses;

import it.garsatix.radiodeejay.models.garsatix.GarsatixArchiveOnDemandDay;

import java.io.Serializable;
import java.util.HashMap;

/**
 * The archive of a program, one entry per day that has audio, keyed by the day as yyyyMMdd.
 */
public class GarsatixProgramCalendarResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A HashMap rather than Map, so the declared type is Serializable.
     */
    public HashMap<String, GarsatixArchiveOnDemandDay> calendarHashMap;
}
