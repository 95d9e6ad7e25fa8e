package it.garsatix.radiodeejay.models.garsatix;

import it.garsatix.radiodeejay.models.earone.EarOneSong;

import java.io.Serializable;

/**
 * A song in the metadata of a web radio.
 */
public class WebradioSong implements Serializable {

    private static final long serialVersionUID = 1L;

    public String title;

    public String artist;

    public String coverUrl;

    /**
     * The same song as an audio row of the song lists.
     */
    public EarOneSong convertToEarOneSong() {
        // Cover is set through setCoverUrl, while title and artist are plain fields.
        EarOneSong song = new EarOneSong();
        song.title = title;
        song.artist = artist;
        song.setCoverUrl(coverUrl);
        return song;
    }

    /**
     * The same song for the song screen, with no address to play yet.
     */
    public SongDetail convertToSongDetail() {
        // Both ids stay null, the same as for the song on air.
        return SongDetail.newInstance(title, artist, "", coverUrl, null, null);
    }
}
