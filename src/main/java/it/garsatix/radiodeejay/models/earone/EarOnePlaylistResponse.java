package it.garsatix.radiodeejay.models.earone;

import java.io.Serializable;
import java.util.List;

/**
 * The songs aired, newest first.
 */
public class EarOnePlaylistResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    public List<EarOneSong> result;

    /**
     * Equal when the same songs are listed in the same order, so an unchanged poll can be told
     * apart.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof EarOnePlaylistResponse)) {
            return false;
        }
        List<EarOneSong> other = ((EarOnePlaylistResponse) o).result;
        // List.equals compares the songs with EarOneSong.equals, so covers do not count; a null
        // list equals only another null list.
        return (result == null) ? (other == null) : result.equals(other);
    }

    @Override
    public int hashCode() {
        return (result != null) ? result.hashCode() : 0;
    }
}
