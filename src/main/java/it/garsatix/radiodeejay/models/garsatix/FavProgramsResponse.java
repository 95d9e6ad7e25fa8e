package it.garsatix.radiodeejay.models.garsatix;

import java.io.Serializable;
import java.util.List;

/**
 * The favourite programs read from the local database.
 */
public class FavProgramsResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Not initialised, so it is null until filled.
     */
    public List<FavProgram> favouritePrograms;
}
