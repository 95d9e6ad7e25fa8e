package it.garsatix.radiodeejay.utils;

import java.io.Serializable;

/**
 * The next airing of a program, for which ProgramsAlertUtils sets the alert.
 */
public class ProgrammeNotificationObject implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * An airing's alarm is keyed by this id alone, so each program has at most one pending alert.
     */
    public String programId;

    public String title;

    /**
     * When the airing starts, in milliseconds since the epoch
     */
    public long startTime;

    public ProgrammeNotificationObject(String programId, String title, long startTime) {
        this.programId = programId;
        this.title = title;
        this.startTime = startTime;
    }
}
