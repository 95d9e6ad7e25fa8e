package it.garsatix.radiodeejay.models.garsatix;

import java.io.Serializable;

/**
 * What the local database holds for a program: the favourite program and its saved replay. Either
 * may be null when not saved.
 */
public class FavProgramDetail implements Serializable {

    private static final long serialVersionUID = 1L;

    public FavProgram favProgram;

    /**
     * The replay is kept as a FavAudio, not as a program.
     */
    public FavAudio reloadedProgram;
}
