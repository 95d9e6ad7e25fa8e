package it.garsatix.radiodeejay.models.garsatix;

import it.garsatix.radiodeejay.models.earone.EarOneNowResponse;

import java.io.Serializable;

/**
 * A song as opened in the song screen and played as a preview.
 */
public class SongDetail implements Serializable {

    /**
     * Kept fixed so serialized copies still read after compatible changes to the fields.
     */
    private static final long serialVersionUID = 1L;

    public String title;

    public String artist;

    /**
     * The address to play; empty until one is found on iTunes.
     */
    public String mediaUrl;

    private String coverUrl;

    public String iTunesId;

    public String singRingId;

    /**
     * The lyrics, once loaded.
     */
    public SingRingSong singRingSong;

    public static SongDetail newInstance(String title, String artist, String mediaUrl, String coverUrl, String iTunesId, String singRingId) {
        SongDetail songDetail = new SongDetail();
        songDetail.title = title;
        songDetail.artist = artist;
        songDetail.mediaUrl = mediaUrl;
        songDetail.coverUrl = coverUrl;
        songDetail.iTunesId = iTunesId;
        songDetail.singRingId = singRingId;
        return songDetail;
    }

    /**
     * The song on air; its result must not be null.
     */
    public static SongDetail newInstance(EarOneNowResponse response) {
        // The on-air song has no iTunes or SingRing id and no address to play yet; the cover comes
        // from the result.
        return newInstance(response.result.title, response.result.artist, "", response.result.getCoverUrl(), null, null);
    }

    public String getCoverUrl() {
        return coverUrl;
    }
}
