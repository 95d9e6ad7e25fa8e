package it.garsatix.radiodeejay.models.adv;

/**
 * How a row of a list is drawn: a real item (audio, editorial, program), a separator, or an
 * advert slot. The adapters use the ordinal as view type, and ORMLite stores the name
 * (FavAudio.audioLayoutType), so names must stay as they are.
 */
public enum LayoutType {
    /**
     * A song or a generic audio
     */
    REAL_AUDIO,
    /**
     * A podcast audio
     */
    REAL_AUDIO_PODCAST,
    /**
     * A program episode to listen again
     */
    REAL_AUDIO_RELOADED,
    /**
     * A news, blog or post item
     */
    REAL_EDITORIAL,
    /**
     * An editorial item drawn big
     */
    REAL_EDITORIAL_BIG,
    /**
     * A program
     */
    REAL_PROGRAM,
    /**
     * A header row between groups of items
     */
    SEPARATOR,
    /**
     * HTML masthead advert
     */
    MASTHEAD,
    /**
     * HTML big rectangle advert
     */
    BIGRECTANGLE,
    /**
     * Google masthead advert
     */
    GOOGLE_MASTHEAD,
    /**
     * Google big rectangle advert
     */
    GOOGLE_BIGRECTANGLE,
    /**
     * Google floor advert
     */
    GOOGLE_FLOOR
}
