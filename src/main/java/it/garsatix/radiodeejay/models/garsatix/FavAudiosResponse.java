/*
 * Wraps the list of favourite audios and strips null entries both when the list is set and again
 * when it is read, so each get returns a new list.
 */
package it.garsatix.radiodeejay.models.garsatix;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FavAudiosResponse implements Serializable {
    
    private static final long serialVersionUID = 1L;
    
    private List<FavAudio> favouriteAudios;

    /**
     * Builds a new list of the non-null items in their original order, so [a, null, b] becomes [a,
     * b]. The argument must not be null, because the loop iterates over it directly.
     */
    private static List<FavAudio> clearFavAudios(List<FavAudio> favAudios) {
        List<FavAudio> returnValue = new ArrayList<>();
        for (FavAudio favAudio : favAudios) {
            if (favAudio != null) {
                returnValue.add(favAudio);
            }
        }

        return returnValue;
    }

    public List<FavAudio> getFavouriteAudios() {
        return clearFavAudios(favouriteAudios);
    }

    public void setFavouriteAudios(List<FavAudio> aFavouriteAudios) {
        favouriteAudios = clearFavAudios(aFavouriteAudios);
    }

}
