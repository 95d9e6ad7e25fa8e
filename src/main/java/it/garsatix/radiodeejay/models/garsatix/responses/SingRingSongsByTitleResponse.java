package it.garsatix.radiodeejay.models.garsatix.responses;

import java.io.Serializable;
import java.util.List;

/**
 * Songs whose title starts with the searched words.
 */
public class SingRingSongsByTitleResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    public List<Song> songs;

    /**
     * A song found; id is the one that loads its lyrics.
     */
    public static class Song implements Serializable {

        /**
         * A nested Serializable class needs its own fixed id as well.
         */
        private static final long serialVersionUID = 1L;

        public String id;

        public String title;

        public String artist;
    }
}
