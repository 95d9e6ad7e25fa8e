package it.garsatix.radiodeejay.models.earone;

import android.text.TextUtils;

import it.garsatix.radiodeejay.models.adv.LayoutType;
import it.garsatix.radiodeejay.models.garsatix.GarsatixAdvObj;

/**
 * A song aired, parsed with Gson; the no-arg constructor defaults the layout to an audio item.
 * Separator rows of the song lists are songs too, with layout SEPARATOR and the label as title.
 */
public class EarOneSong extends GarsatixAdvObj {

    private static final long serialVersionUID = 1L;

    public String title;

    public String artist;

    /**
     * The program the song was aired in; may be absent.
     */
    public String programName;

    /**
     * Tells one airing from the next.
     */
    public String songHash;

    /**
     * When the song started, as yyyy-MM-dd HH:mm:ss.
     */
    public String datePlay;

    private String coverUrl;

    private String smallCoverUrl;

    public EarOneSong() {
        // Gson builds parsed songs through this constructor, so they start as REAL_AUDIO unless
        // the JSON sets the layout.
        layoutType = LayoutType.REAL_AUDIO;
    }

    /**
     * Placeholder with empty strings, for adverts and for a missing song.
     */
    private EarOneSong(String adv, LayoutType layoutType) {
        super(adv, layoutType);

        // Every field starts empty rather than null, so getSmallCoverUrl returns null for a
        // placeholder.
        this.title = "";
        this.artist = "";
        this.programName = "";
        this.songHash = "";
        this.datePlay = "";
        this.coverUrl = "";
        this.smallCoverUrl = "";
    }

    /**
     * An empty audio song.
     */
    public static EarOneSong newInstance() {
        // Empty strings and an empty adv, unlike the public no-arg constructor, which leaves the
        // fields null.
        return new EarOneSong("", LayoutType.REAL_AUDIO);
    }

    public static EarOneSong newInstance(String adv, LayoutType layoutType) {
        return new EarOneSong(adv, layoutType);
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    /**
     * The small cover, or the cover when there is no small one, or null when there is neither (the
     * lists hand it to Picasso, which loads no empty path).
     */
    public String getSmallCoverUrl() {
        if (TextUtils.isEmpty(smallCoverUrl)) {
            return TextUtils.isEmpty(coverUrl) ? null : coverUrl;
        }
        return smallCoverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    /**
     * Same airing: the covers are left out, since the lists fill them in after loading.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof EarOneSong)) {
            return false;
        }
        EarOneSong other = (EarOneSong) o;
        // TextUtils.equals counts two nulls as equal but null and "" as different, so a parsed
        // song never equals a placeholder with empty fields.
        return TextUtils.equals(title, other.title)
                && TextUtils.equals(artist, other.artist)
                && TextUtils.equals(programName, other.programName)
                && TextUtils.equals(songHash, other.songHash)
                && TextUtils.equals(datePlay, other.datePlay);
    }

    @Override
    public int hashCode() {
        // Uses a subset of the fields compared in equals, so equal songs always hash alike.
        int result = (title != null) ? title.hashCode() : 0;
        result = 31 * result + ((songHash != null) ? songHash.hashCode() : 0);
        result = 31 * result + ((datePlay != null) ? datePlay.hashCode() : 0);
        return result;
    }
}
